package enumutil

/**
 * The constants of an enum, in declaration order.
 */
class EntryList(private val entries: List<Enum<*>>) : List<Enum<*>> by entries

object EntryLists {
    @JvmStatic
    fun of(values: Array<out Enum<*>>): EntryList = EntryList(values.toList())
}
