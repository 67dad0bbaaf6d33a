package rs.lib.mp.pixi

import rs.core.event.Signal

/**
 * A rectangle: its top-left corner and its size. The accessors are open so a subclass can derive
 * the values (a read-only view of other bounds); [onChange] tells each change made through them.
 */
open class Rectangle(x: Float = 0f, y: Float = 0f, width: Float = 0f, height: Float = 0f) {
    private var xField = x
    private var yField = y
    private var widthField = width
    private var heightField = height

    private var changeSignal: Signal? = null

    /**
     * Fires with this rectangle when a value changes; made on first use.
     */
    val onChange: Signal
        get() = changeSignal ?: Signal().also { changeSignal = it }

    open fun getX(): Float = xField

    open fun setX(f1: Float) {
        if (xField == f1) return
        xField = f1
        changeSignal?.dispatch(this)
    }

    open fun getY(): Float = yField

    open fun setY(f2: Float) {
        if (yField == f2) return
        yField = f2
        changeSignal?.dispatch(this)
    }

    open fun getWidth(): Float = widthField

    open fun setWidth(f3: Float) {
        if (widthField == f3) return
        widthField = f3
        changeSignal?.dispatch(this)
    }

    open fun getHeight(): Float = heightField

    open fun setHeight(f4: Float) {
        if (heightField == f4) return
        heightField = f4
        changeSignal?.dispatch(this)
    }

    var x: Float
        @JvmName("xValue") get() = getX()
        @JvmName("xValue") set(value) = setX(value)

    var y: Float
        @JvmName("yValue") get() = getY()
        @JvmName("yValue") set(value) = setY(value)

    var width: Float
        @JvmName("widthValue") get() = getWidth()
        @JvmName("setWidthValue") set(value) = setWidth(value)

    var height: Float
        @JvmName("heightValue") get() = getHeight()
        @JvmName("setHeightValue") set(value) = setHeight(value)

    fun x(): Float = getX()
    fun y(): Float = getY()
    fun width(): Float = getWidth()
    fun height(): Float = getHeight()

    val left: Float
        get() = getX()

    val top: Float
        get() = getY()

    /**
     * The x of this rectangle mirrored about x = 0: the left edge once the owner is flipped.
     */
    fun getMirroredX(): Float = -(getX() + getWidth())

    /**
     * The y of this rectangle mirrored about y = 0: the top edge once the owner is flipped
     * vertically.
     */
    fun getAltY(): Float = -(getY() + getHeight())

    fun left(): Float = getX()
    fun top(): Float = getY()
    fun right(): Float = getX() + getWidth()
    fun bottom(): Float = getY() + getHeight()

    fun setTo(x: Float, y: Float, width: Float, height: Float) {
        setX(x)
        setY(y)
        setWidth(width)
        setHeight(height)
    }

    /**
     * Takes the values of [other]; returns this rectangle.
     */
    fun copyFrom(other: Rectangle): Rectangle {
        setTo(other.getX(), other.getY(), other.getWidth(), other.getHeight())
        return this
    }

    /**
     * A new rectangle with every value multiplied by [f].
     */
    fun multiply(f: Float): Rectangle = Rectangle(getX() * f, getY() * f, getWidth() * f, getHeight() * f)

    /**
     * A new rectangle with every value divided by [f].
     */
    fun divide(f: Float): Rectangle = Rectangle(getX() / f, getY() / f, getWidth() / f, getHeight() / f)

    fun contains(px: Float, py: Float): Boolean = px >= getX() && px < getX() + getWidth() && py >= getY() && py < getY() + getHeight()

    override fun equals(other: Any?): Boolean =
        other is Rectangle && other.getX() == getX() && other.getY() == getY() && other.getWidth() == getWidth() && other.getHeight() == getHeight()

    override fun hashCode(): Int = arrayOf(getX(), getY(), getWidth(), getHeight()).contentHashCode()

    override fun toString(): String = "Rectangle(x=${getX()}, y=${getY()}, width=${getWidth()}, height=${getHeight()})"
}

typealias Rect = Rectangle
