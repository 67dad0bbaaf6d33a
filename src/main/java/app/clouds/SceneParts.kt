package app.clouds

import rs.core.thread.ThreadController

/**
 * The clouds of a [CumulusBox] within the sky area of [getWidth] x [getHeight], with the
 * [CloudSpawner] that shows sprites over them. Parts are added to the box's display.
 */
class SceneParts(private val box: CumulusBox) {
    private val parts = ArrayList<ScenePart>()
    private val cloudSpawner = CloudSpawner(this)
    private var width = 0f
    private var height = 0f
    private var play = false

    fun getParts(): List<ScenePart> = parts

    fun part(index: Int): ScenePart = parts[index]

    /**
     * Shows only the given parts (in their order of depth is left to the caller); null shows all.
     */
    fun setActiveParts(active: List<ScenePart>?) {
        for (part in parts) part.setVisible(active == null || part in active)
    }

    fun addPart(part: ScenePart) {
        parts.add(part)
        box.addChild(part)
    }

    fun getWidth(): Float = width

    fun getHeight(): Float = height

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    fun getCloudSpawner(): CloudSpawner = cloudSpawner

    fun getThreadController(): ThreadController = box.getLandscapeContext().dispatcher

    /**
     * Whether the landscape plays (animates).
     */
    fun isPlay(): Boolean = play

    fun setPlay(value: Boolean) {
        play = value
    }
}
