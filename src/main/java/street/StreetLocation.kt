package street

/**
 * A place of the street life: [x] and depth [z], on [street], or off the streets when it is null.
 */
class StreetLocation {
    var street: Street? = null
    var x = 0f
    var z = 0f
}
