package cafe

/**
 * A table of a café; its chairs name it as their table.
 */
class CafeTable(val name: String)
