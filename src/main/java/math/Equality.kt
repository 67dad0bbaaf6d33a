package math

/**
 * Equality of values that may be absent or not-a-number: two NaNs are equal.
 */
object Equality {
    fun areEqual(a: Int, b: Int): Boolean = a == b

    fun areEqual(a: Float, b: Float): Boolean = a == b || (a.isNaN() && b.isNaN())

    fun areEqual(a: Any?, b: Any?): Boolean = a == b
}
