/*
 * Draws a texture region as a quad whose four corners each carry their own color multipliers and
 * offsets. After setSize or the size setters, each corner also has its own position. Without
 * explicit bounds, width and height come from the region's frame divided by the texture's
 * pixelRatio, times the current scale; once bounds exist they take precedence. Unless
 * scaleWithTexture is true, scale folds in the texture's renderScale, and a horizontal flip is
 * kept as the sign of scaleX.
 */
package rs.lib.mp.pixi

import color.ColorUtils

open class TextureImage(private var textureRegion: TextureRegion?, private val scaleWithTexture: Boolean = false) : DisplayObjectContainer(), SizedObject {
    private var flipX = false
    private var bounds: FloatArray? = null
    /**
     * Either 1 or -1; multiplied into scaleX whenever scale is set.
     */
    private var flipScale = 1f
    /**
     * Four corners times four channels. The defaults of 1 here and 0 in colorOffsets leave colors
     * unchanged.
     */
    private var colorMultipliers = FloatArray(16) { 1f }
    private var colorOffsets = FloatArray(16) { 0f }
    private var preserveAspect = false
    /**
     * A value of 1 means resolveSizeMode defers to the texture's defaultSizeMode.
     */
    private var sizeMode = 1
    @JvmField
    var renderOrder = 0

    init {
        this.isRenderable = true

        val region = this.textureRegion
        // Example: a renderScale of 0.5 gives a starting scale of 0.5.
        if (region != null && !this.scaleWithTexture) {
            super.scale = region.texture.renderScale
            super.scaleX = super.scaleX * this.flipScale
        }
    }

    override var width: Float
        get() {
            val b = this.bounds
            if (b != null) {
                // Uses corner 1 x minus corner 0 x. Example: after setSize(100, 50) the bounds are
                // 0,0, 100,0, 100,50, 0,50, so width is 100 at scale 1.
                return this.scale * kotlin.math.max(0.toFloat(), b[2] - b[0])
            }
            val region = this.textureRegion
            if (region != null) {
                val frame = region.frame
                if (frame != null) {
                    // Frame pixels become units by dividing by pixelRatio, and abs keeps the
                    // result non-negative.
                    return kotlin.math.abs(this.scale * frame.width / this.getTextureScale())
                }
            }
            return 0f
        }
        set(value) {
            val aspectRatio = if (this.preserveAspect && value != 0f) value / value else 1f
            // Dividing by scaleY gives the unscaled height. Corner 0 is not set here, so it stays
            // zero when this call first creates the bounds.
            val height = this.height / this.scaleY * aspectRatio

            this.setCorner(1, value, 0f)
            this.setCorner(2, value, height)
            this.setCorner(3, 0f, height)
            this.scaleX = 1f
        }

    override var height: Float
        get() {
            val b = this.bounds
            if (b != null) {
                // Uses corner 2 y minus corner 1 y, which is 50 in the setSize(100, 50) example.
                return this.scale * kotlin.math.max(0.toFloat(), b[5] - b[3])
            }
            val region = this.textureRegion
            if (region != null) {
                val frame = region.frame
                if (frame != null) {
                    return kotlin.math.abs(this.scaleY * frame.height / this.getTextureScale())
                }
            }
            return 0f
        }
        set(value) {
            // Dividing by scale gives the unscaled width, which is reused for the new corners.
            val oldWidth = this.width / this.scale

            this.setCorner(0, 0f, 0f)
            this.setCorner(1, oldWidth, 0f)
            this.setCorner(2, oldWidth, value)
            this.setCorner(3, 0f, value)
            this.scaleY = 1f
        }

    override var scale: Float
        get() = super.scale
        set(value) {
            if (this.scaleWithTexture || this.textureRegion == null) {
                super.scale = value
            } else {
                // The getter returns the stored product, so setting 2 with a renderScale of 0.5
                // reads back as 1.
                super.scale = value * this.requireRegion().texture.renderScale
            }
            this.scaleX = this.scaleX * this.flipScale
        }

    fun setFlipX(value: Boolean) {
        if (this.flipX == value) return

        // Throws IllegalStateException when there is no region.
        val frame = this.requireRegion().frame
        this.flipScale = if (value) -1f else 1f

        this.scaleX = kotlin.math.abs(this.scaleX) * this.flipScale

        if (value) {
            // The pivot moves to the frame's right edge in unscaled units. Example: a 64-pixel
            // frame at pixelRatio 2 gives pivotX 32.
            this.pivotX = frame.width / this.getTextureScale()
        }
        else {
            this.pivotX = 0f
        }
        this.flipX = value
    }

    fun getColorOffsets(): FloatArray = this.colorOffsets

    override fun hitTest(x: Float, y: Float): Boolean {
        if (this.hitRect != null) {
            return super.hitTest(x, y)
        }

        // Tested in local units with the edges excluded; abs undoes a negative scaleX from
        // flipping.
        val width = kotlin.math.abs(this.width / this.scaleX)
        val height = this.height / this.scaleY
        return x > 0f && x < width && y > 0f && y < height
    }

    fun resolveSizeMode(): Int {
        val sizeMode = this.sizeMode
        if (sizeMode != 1) {
            return sizeMode
        }

        val region = this.textureRegion
        if (region != null) {
            return region.texture.defaultSizeMode
        }

        return 1
    }

    override fun updateColorTransform() {
        val parent = this.parent
        // A parent's composite transform is combined with this object's own. Without a parent
        // composite, this object's own transform is used as is.
        var combinedColorTransform = if (parent != null) parent.compositeColorTransform else null

        if (combinedColorTransform == null) {
            combinedColorTransform = this.colorTransform
            this.compositeColorTransform = null
        }
        else {
            if (this.colorTransform == null) {
                // With no own transform, the parent's composite passes unchanged to the corners.
                this.compositeColorTransform = null
            }
            else {
                if (this.compositeColorTransform == null) {
                    // The composite array is allocated once and reused on later calls.
                    this.compositeColorTransform = ColorUtils.createColorTransform()
                }
                combinedColorTransform = ColorUtils.combineColorTransforms(this.colorTransform, combinedColorTransform, this.compositeColorTransform)
            }
        }

        // Marked valid even when there is nothing to apply.
        this.isColorTransformInvalid = false
        if (combinedColorTransform == null) {
            return
        }

        // Every corner gets the same transform.
        this.setColorTransform(0, combinedColorTransform)
        this.setColorTransform(1, combinedColorTransform)
        this.setColorTransform(2, combinedColorTransform)
        this.setColorTransform(3, combinedColorTransform)
    }

    fun setRegion(value: TextureRegion) {
        this.applyRegion(value)
    }

    fun applyRegion(value: TextureRegion?) {
        // Only the reference changes; the scale taken from renderScale at construction is not
        // recomputed.
        if (this.textureRegion == value) return
        this.textureRegion = value
    }

    override fun wantHitTest(): Boolean = true

    /**
     * Entries 0 to 3 of colorTransform are multipliers and entries 4 to 7 are offsets. index
     * selects the corner, 0 to 3.
     */
    fun setColorTransform(index: Int, colorTransform: FloatArray) {
        val off = index * 4
        this.colorMultipliers[off] = colorTransform[0]
        this.colorMultipliers[off + 1] = colorTransform[1]
        this.colorMultipliers[off + 2] = colorTransform[2]
        this.colorMultipliers[off + 3] = colorTransform[3]
        this.colorOffsets[off] = colorTransform[4]
        this.colorOffsets[off + 1] = colorTransform[5]
        this.colorOffsets[off + 2] = colorTransform[6]
        this.colorOffsets[off + 3] = colorTransform[7]

    }

    // Corners are stored as consecutive x, y pairs in bounds.
    fun setCorner(corner: Int, x: Float, y: Float) {
        var bounds = this.bounds
        // Bounds start as eight zeros on first use.
        if (bounds == null) {
            bounds = FloatArray(8).also { this.bounds = it }
        }

        val offset = corner * 2
        bounds[offset] = x
        bounds[offset + 1] = y
    }

    override fun setSize(width: Float, height: Float) {
        this.setCorner(0, 0f, 0f)
        this.setCorner(1, width, 0f)
        this.setCorner(2, width, height)
        this.setCorner(3, 0f, height)
        // Scale is set to 1 directly, bypassing the renderScale factor that the scale setter
        // applies.
        super.scale = 1f
    }

    override fun doAdded() {
        val region = this.textureRegion
        if (region != null) {
            val baseTexture = region.texture

            val atlas = baseTexture.atlas
            // A region whose base texture is not in its atlas throws before super.doAdded, listing
            // every texture the atlas holds.
            if (!atlas.containsTexture(baseTexture)) {
                var textureString = ""
                for (value in atlas.textures) {
                    val baseTexture2 = value as BaseTexture
                    textureString += "texture, name=" + baseTexture2.name + ", hash=" + baseTexture2.hashCode() + "\n"
                }
                throw RuntimeException("texture is not registered, texture.name=" + baseTexture.name + ", disposed=" + baseTexture.isDisposed + ", baseTexture=" + baseTexture.hashCode() + "\ntextures...\n" + textureString)
            }
        }

        super.doAdded()
    }

    fun getTextureScale(): Float {
        // Throws when there is no region.
        return this.requireRegion().texture.pixelRatio
    }

    fun getColorMultipliers(): FloatArray = this.colorMultipliers

    fun getBounds(): FloatArray? = this.bounds

    fun requireRegion(): TextureRegion {
        return this.textureRegion ?: throw IllegalStateException("Required value was null.")
    }

    fun isTextureLoaded(): Boolean {
        val region = this.textureRegion
        if (region != null) {
            val texture = region.texture
            // Returns false when there is no region or the texture is not loaded.
            if (texture != null && texture.isLoaded) {
                return true
            }
        }
        return false
    }

    fun setSizeMode(value: Int) {this.sizeMode = value }


    companion object

}
