/*
 * Turns the regions of a parsed flat-buffer atlas into frame rectangles keyed by name, once, in
 * the init block. Lookups then build fresh TextureRegion or TextureImage objects over the one
 * shared texture on each call. Prefix queries collect the matching names, sort them and resolve
 * each name to a region. dispose releases the texture.
 */
package rs.lib.mp.pixi

import fb.MpFbTextureAtlas
import logging.AppLogger

open class TextureAtlas(
    val texture: Texture,
    atlas: MpFbTextureAtlas,
    frameMinSize: Int,
) {
    /**
     * A duplicate region name overwrites the earlier frame. The stable sort in listFrameNames
     * keeps atlas order for names equal apart from case.
     */
    private val frames: MutableMap<String, StationItem> = LinkedHashMap()
    private var ownsTexture: Boolean = true

    init {
        val count = atlas.regionCount()
        for (index in 0 until count) {
            val part = atlas.region(index)
            val name = part.name()

            // Every frame's y is shifted down by frameMinSize. Null, empty or non-integer fields
            // become 0.
            val item = StationItem(
                parseNumber(part.x()).toFloat(),
                parseNumber(part.y()).toFloat() + frameMinSize,
                parseNumber(part.width()).toFloat(),
                parseNumber(part.height()).toFloat()
            )

            part.offsetX()
            part.offsetY()

            frames[name] = item
        }
    }

    /**
     * When list is given, regions are appended to it and the same contents are returned as an
     * array. Example: prefix "run" over frames run2, Run1 and idle yields regions for Run1 then
     * run2.
     */
    fun createTextures(prefix: String = "", list: ArrayList<TextureRegion>? = null): Array<TextureRegion> {
        val result = list ?: ArrayList()
        val prefixValue = prefix
        for (name in listFrameNames(prefixValue)) {
            val region = findRegion(name)
            if (region != null) {
                result.add(region)
            }
        }
        return result.toTypedArray()
    }

    /**
     * The regions whose names start with [prefix], in frame order.
     */
    fun findRegions(prefix: String): Array<TextureRegion> = createTextures(prefix)

    fun requireImage(name: String): TextureImage {
        return findImage(name) ?: run {
            // The name is put in the logger context before error() throws IllegalStateException,
            // so the failing lookup can be traced.
            AppLogger.setContextValue("name", name)
            error("image is null")
        }
    }

    fun findImage(name: String): TextureImage? {
        val region = findRegion(name) ?: return null
        return TextureImage(region).apply {
            this.name = name
        }
    }

    fun requireRegion(name: String): TextureRegion {
        return findRegion(name) ?: error("Required value was null.")
    }

    fun findRegion(name: String): TextureRegion? {
        val frame = frames[name] ?: return null
        return TextureRegion(texture, frame)
    }

    fun getFrame(name: String): StationItem? {
        return frames[name]
    }

    fun dispose() {
        if (ownsTexture) {
            texture.dispose()
        }
    }

    // Frame names starting with the prefix, sorted case-insensitively
    fun listFrameNames(prefix: String): List<String> {
        val filtered = ArrayList<String>()
        for (name in frames.keys) {
            // An index of 0 means the name starts with prefix, so an empty prefix matches every
            // frame.
            if (name.indexOf(prefix) == 0) {
                filtered.add(name)
            }
        }
        filtered.sortWith(NameComparator())
        return filtered
    }

    /**
     * Example: "12" gives 12, while "1.5", "" and null each give 0.
     */
    fun parseNumber(text: String?): Int {
        text ?: return 0
        if ("" == text) return 0
        return try {
            text.toInt()
        } catch (e: NumberFormatException) {
            0
        }
    }

    /**
     * Nulls sort before any string.
     */
    private class NameComparator : Comparator<String?> {
        override fun compare(first: String?, second: String?): Int {
            if (first == null && second == null) return 0
            if (first == null) return -1
            if (second == null) return 1
            return first.compareTo(second, ignoreCase = true)
        }
    }
}
