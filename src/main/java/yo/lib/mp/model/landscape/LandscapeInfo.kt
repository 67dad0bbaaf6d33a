package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import platform.Platform
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.core.task.Task
import rs.core.thread.ThreadController

/**
 * What the model knows of one landscape: its id and name, its trial terms, attributes that
 * landscape parts store on it, and whether it must be reloaded.
 */
class LandscapeInfo(val id: String) {
    var name: String? = null

    /**
     * Set when the landscape was edited, so the next landscape update reloads it even under the
     * same id.
     */
    var isReloadPending = false

    /**
     * Days of trial the landscape offers; 0 for none.
     */
    var trialDaysCounter = 0

    /**
     * Whether the trial is unlocked by watching a rewarded video.
     */
    var rewardedTrial = true

    /**
     * When the trial started, in ms; 0 when it has not.
     */
    var trialTimestamp = 0L

    private val orientationInfos = HashMap<Int, OrientationInfo>()

    /**
     * What is kept per screen orientation (1 portrait, 2 landscape, as Android's
     * Configuration.orientation); created on first use.
     */
    fun getOrientationInfo(orientation: Int): OrientationInfo = orientationInfos.getOrPut(orientation) { OrientationInfo() }

    private val attributes = LinkedHashMap<String, JsonElement>()

    /**
     * The thread the info was created on; only that thread reads and changes it.
     */
    val threadController: ThreadController = Platform.getThreadController()

    /**
     * Dispatches a [DeltaEvent] holding a [LandscapeInfoDelta].
     */
    val onChange = Signal()

    /**
     * The assets folder of the landscape's files, or null when it has none on the device.
     */
    var localPath: String? = null

    var manifest: LandscapeManifest = LandscapeManifest(null, 0, 0, 0, emptyList())
        set(value) {
            field = value
            hasManifest = true
            if (name == null) name = value.name
        }

    /**
     * Whether [manifest] was read, not the empty one it starts with.
     */
    var hasManifest = false
        private set

    /**
     * An on/off property of the landscape the user set (a manifest check box); null when unset.
     */
    fun getBooleanAttribute(key: String): Boolean? = (attributes[key] as? JsonPrimitive)?.booleanOrNull

    fun setBooleanAttribute(key: String, value: Boolean) {
        attributes[key] = JsonPrimitive(value)
    }

    fun getViews(): List<LandscapeViewManifest> = manifest.views

    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
        onChange.removeAll()
    }

    /**
     * Copies what the model knows of this landscape ([LandscapeInfoCollection], read on the main
     * thread) into this info, on this info's thread, and tells [onChange]. Fails when the model
     * does not know the id.
     */
    fun syncToMainInfo(): Task {
        val owner = threadController
        return object : Task() {
            override fun doStart() {
                Platform.getMainThreadController().post {
                    val main = LandscapeInfoCollection.getOrNull(id)
                    val copy = main?.let { Snapshot(it.name, it.localPath, it.manifest, it.trialDaysCounter, it.rewardedTrial) }
                    owner.post { apply(copy) }
                }
            }

            private fun apply(copy: Snapshot?) {
                if (isFinished) return
                if (copy == null) {
                    errorFinish(rs.core.RsError("landscapeNotFound", "LandscapeInfo not found, id=$id"))
                    return
                }
                name = copy.name
                localPath = copy.localPath
                manifest = copy.manifest
                trialDaysCounter = copy.trialDaysCounter
                rewardedTrial = copy.rewardedTrial
                onChange.dispatch(DeltaEvent("change", LandscapeInfoDelta(all = true)))
                done()
            }
        }
    }

    private class Snapshot(
        val name: String?,
        val localPath: String?,
        val manifest: LandscapeManifest,
        val trialDaysCounter: Int,
        val rewardedTrial: Boolean,
    )

    /**
     * A null value removes the attribute.
     */
    fun setAttribute(key: String, value: JsonElement?) {
        if (value == null) attributes.remove(key) else attributes[key] = value
    }

    fun getJson(key: String): JsonElement? = attributes[key]

    /**
     * The landscape's custom properties (the values of its properties UI, e.g. "show_foreground"),
     * kept as the attribute "custom"; null when none are set.
     */
    fun getCustomJson(): kotlinx.serialization.json.JsonObject? = attributes["custom"] as? kotlinx.serialization.json.JsonObject

    /**
     * A string attribute, or [default] when the info has none.
     */
    fun getString(key: String, default: String): String =
        (attributes[key] as? kotlinx.serialization.json.JsonPrimitive)?.content ?: default

    /**
     * A time attribute in ms (GMT), or 0 when the info has none.
     */
    fun getTimestamp(key: String): Long =
        (attributes[key] as? kotlinx.serialization.json.JsonPrimitive)?.content?.toLongOrNull() ?: 0L

    /**
     * Stores the current time (ms, GMT) under [key]; [apply] tells the change.
     */
    fun setGmtTimestamp(key: String) {
        attributes[key] = kotlinx.serialization.json.JsonPrimitive(time.TimeUtils.now())
    }

    /**
     * The attribute [key] read as a flag; false when it is missing or not "true".
     */
    fun getBoolean(key: String): Boolean = (attributes[key] as? kotlinx.serialization.json.JsonPrimitive)?.content == "true"

    /**
     * Tells [onChange] listeners that the info was changed.
     */
    fun apply() {
        onChange.dispatch(DeltaEvent("change", LandscapeInfoDelta(all = true)))
    }

    /**
     * How the landscape is placed in one screen orientation; a null transform uses the
     * landscape's own placement.
     */
    class OrientationInfo {
        @JvmField
        var transform: LandscapeTransform? = null
    }

    override fun toString(): String = "LandscapeInfo(id=$id, name=$name)"

    /**
     * The view the landscape opens in: the first its manifest declares.
     */
    val defaultView: LandscapeViewInfo
        get() = LandscapeViewInfo(manifest.views.firstOrNull() ?: LandscapeViewManifest("landscape", manifest.width / 2, manifest.height))

    companion object {
        /**
         * Trims the id and turns an old built-in id into the current one.
         */
        @JvmStatic
        fun normalizeId(landscapeId: String): String = NativeLandscapeIds.oldIdToNewId(landscapeId.trim())

        /**
         * A landscape in a file on the device.
         */
        @JvmStatic
        fun isLocal(landscapeId: String?): Boolean = landscapeId != null && landscapeId.startsWith("file://")

        /**
         * A landscape another app shares through a content URL.
         */
        @JvmStatic
        fun isContentUrl(landscapeId: String?): Boolean = landscapeId != null && landscapeId.startsWith("content://")
    }
}

/**
 * One view of a landscape, as its manifest declares it.
 */
class LandscapeViewInfo(val manifest: LandscapeViewManifest)
