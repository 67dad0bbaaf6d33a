/*
 * Keeps the app's general options as one node under "app", with two switch groups, the
 * progress-indicator switch and the picked built-in landscapes attached as child nodes when the
 * object is created. doReadJson fills the fields from the stored JSON and doWriteJson writes them
 * back; the setters and mark methods report their changes through invalidate or
 * invalidateOnChange. The stored version code is read into previousVersionCode, and the running
 * one replaces it on each write, which lets isUpgraded recognise the first run after an upgrade.
 * The install version code is kept once stored and defaults to the running one when none is stored
 * yet.
 */
package yo.core.options

import android.content.pm.PackageManager
import core.AppContext
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil
import time.TimeUtils
import yo.lib.mp.model.YoModel

/**
 * The app's general options, stored under "app": version codes, feature and tutorial marks,
 * debug switches and the landscapes the user picked.
 */
object AppOptions : OptionsNode("app") {
    private const val KEY_VERSION_CODE = "versionCode"
    private const val KEY_INSTALL_VERSION_CODE = "installVersionCode"

    val instance: AppOptions
        get() = this

    /**
     * The version code stored by the previous run; 0 on the first run.
     */
    var previousVersionCode = 0
        private set

    /**
     * The version code of the run that first stored the options.
     */
    var installVersionCode = 0
        private set

    @JvmStatic
    var isDefaultsApplied = false
        set(value) {
            // Runs before the assignment so invalidateOnChange gets the old value next to the new
            // one; every setter and mutator below keeps this order.
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var isExperimentalEnabled = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var isBetaEnabled = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var isPromoShown = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    private var copyrightHidden = false
    private var debugMode = false
    private var debugOverlay = false
    private var inspectorTutorialDone = false
    private var landscapeSelected = false
    private var lastActiveTime = 0L
    /**
     * Insertion-ordered sets; adding an id that is already present leaves them unchanged, so
     * markFeatureUsed and markShown call invalidate only for a new id.
     */
    private val usedFeatures = LinkedHashSet<String>()
    private val shownIds = LinkedHashSet<String>()
    private val landscapeTimestamps = LinkedHashMap<String, Long>()

    /**
     * Events and accelerometer default to on and the progress indicator to off; each default is
     * also what a missing stored entry reads as and is passed to setBooleanWithDefault on writing.
     */
    val events = SwitchNode("events", true)
    val accelerometer = SwitchNode("accelerometer", true)
    private val progressIndicator = SwitchNode("progressIndicator", false)
    val nativeLandscapes = NativeLandscapes()

    init {
        addChild(events)
        addChild(accelerometer)
        addChild(progressIndicator)
        addChild(nativeLandscapes)
    }

    fun isCopyrightHidden(): Boolean = copyrightHidden

    fun isDebugMode(): Boolean = debugMode

    fun isDebugOverlayEnabled(): Boolean = debugOverlay

    /**
     * Premium follows the licence: true only while the licence is not the free one.
     */
    fun isPremium(): Boolean = !YoModel.licenseManager.isFree

    fun progressIndicator(): SwitchNode = progressIndicator

    fun markFeatureUsed(featureId: String) {
        if (usedFeatures.add(featureId)) invalidate()
    }

    fun onFeatureUsed(featureId: String) = markFeatureUsed(featureId)

    /**
     * Marks a tutorial or hint as shown.
     */
    fun markShown(id: String) {
        if (shownIds.add(id)) invalidate()
    }

    fun isShown(id: String): Boolean = id in shownIds

    fun isInspectorTutorialDone(): Boolean = inspectorTutorialDone

    fun setInspectorTutorialDone(value: Boolean) {
        invalidateOnChange(inspectorTutorialDone, value)
        inspectorTutorialDone = value
    }

    fun setLandscapeSelected(value: Boolean) {
        invalidateOnChange(landscapeSelected, value)
        landscapeSelected = value
    }

    /**
     * A time of 0 removes the landscape's entry.
     */
    @JvmStatic
    fun setLandscapeTimestamp(landscapeId: String, time: Long) {
        // A missing entry counts as 0, so clearing an absent landscape passes 0 and 0; setting "x"
        // to 500 and later to 0 removes its entry and passes 500 and 0.
        val old = landscapeTimestamps[landscapeId] ?: 0L
        if (time == 0L) landscapeTimestamps.remove(landscapeId) else landscapeTimestamps[landscapeId] = time
        invalidateOnChange(old, time)
    }

    /**
     * When the app was last marked active; 0 when never.
     */
    fun lastActiveTime(): Long = lastActiveTime

    /**
     * Stamps the current time as the last active time.
     */
    fun markActive() {
        val now = TimeUtils.now()
        invalidateOnChange(lastActiveTime, now)
        lastActiveTime = now
    }

    override fun doReadJson(j: JsonObject?) {
        val currentVersionCode = readAppVersionCode()
        // A missing key gives 0, which marks a first run; isUpgraded is false then.
        previousVersionCode = OptionsJson.getLong(j, KEY_VERSION_CODE, 0).toInt()
        // Without a stored install code the running version is taken, so a first run on version 42
        // gets 42, which later writes keep after upgrades.
        installVersionCode = OptionsJson.getLong(j, KEY_INSTALL_VERSION_CODE, currentVersionCode.toLong()).toInt()
        // The public flags go through their setters, so reading passes each old and new value to
        // invalidateOnChange, while the private fields below are assigned directly without it.
        isDefaultsApplied = JsonUtil.getBoolean(j, "defaultsApplied", false)
        isExperimentalEnabled = JsonUtil.getBoolean(j, "experimental", false)
        isBetaEnabled = JsonUtil.getBoolean(j, "beta", false)
        isPromoShown = JsonUtil.getBoolean(j, "promoShown", false)
        copyrightHidden = JsonUtil.getBoolean(j, "copyrightHidden", false)
        debugMode = JsonUtil.getBoolean(j, "debugMode", false)
        debugOverlay = JsonUtil.getBoolean(j, "debugOverlay", false)
        inspectorTutorialDone = JsonUtil.getBoolean(j, "inspectorTutorialDone", false)
        landscapeSelected = JsonUtil.getBoolean(j, "landscapeSelected", false)
        lastActiveTime = OptionsJson.getLong(j, "lastActiveTime", 0)
        // Cleared first so entries from an earlier read do not remain when the stored JSON lacks
        // them.
        usedFeatures.clear()
        usedFeatures.addAll(OptionsJson.getStringSet(j, "usedFeatures"))
        shownIds.clear()
        shownIds.addAll(OptionsJson.getStringSet(j, "shown"))
        landscapeTimestamps.clear()
        landscapeTimestamps.putAll(OptionsJson.getLongMap(j, "landscapeTimestamps"))
    }

    /**
     * Always writes the running version code, so the next run sees it as the previous one.
     */
    override fun doWriteJson(j: MutableMap<String, Any>) {
        OptionsJson.setLong(j, KEY_VERSION_CODE, readAppVersionCode().toLong(), 0)
        // Written back as read, so the installing run's code survives every later version.
        OptionsJson.setLong(j, KEY_INSTALL_VERSION_CODE, installVersionCode.toLong(), 0)
        JsonUtil.setBooleanWithDefault(j, "defaultsApplied", isDefaultsApplied, false)
        JsonUtil.setBooleanWithDefault(j, "experimental", isExperimentalEnabled, false)
        JsonUtil.setBooleanWithDefault(j, "beta", isBetaEnabled, false)
        JsonUtil.setBooleanWithDefault(j, "promoShown", isPromoShown, false)
        JsonUtil.setBooleanWithDefault(j, "copyrightHidden", copyrightHidden, false)
        JsonUtil.setBooleanWithDefault(j, "debugMode", debugMode, false)
        JsonUtil.setBooleanWithDefault(j, "debugOverlay", debugOverlay, false)
        JsonUtil.setBooleanWithDefault(j, "inspectorTutorialDone", inspectorTutorialDone, false)
        JsonUtil.setBooleanWithDefault(j, "landscapeSelected", landscapeSelected, false)
        OptionsJson.setLong(j, "lastActiveTime", lastActiveTime, 0)
        OptionsJson.setStringSet(j, "usedFeatures", usedFeatures)
        OptionsJson.setStringSet(j, "shown", shownIds)
        OptionsJson.setLongMap(j, "landscapeTimestamps", landscapeTimestamps)
    }

    /**
     * The app runs for the first time after an upgrade from an older version.
     */
    fun isUpgraded(): Boolean = previousVersionCode in 1 until readAppVersionCode()

    private fun readAppVersionCode(): Int {
        val context = AppContext.getContext()
        return try {
            // longVersionCode is narrowed to Int; a missing package gives 0, which empties the
            // range in isUpgraded. Example: stored 41 with running 42 is an upgrade; stored 42 or
            // 0 is not.
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
    }

    /**
     * An on/off option group stored as {"enabled": ...}.
     */
    class SwitchNode(name: String, private val defaultValue: Boolean) : OptionsNode(name) {
        var isEnabled = defaultValue
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(j: JsonObject?) {
            // A missing entry takes the node's default, so an absent progressIndicator entry reads
            // as off.
            isEnabled = JsonUtil.getBoolean(j, "enabled", defaultValue)
        }

        override fun doWriteJson(j: MutableMap<String, Any>) {
            JsonUtil.setBooleanWithDefault(j, "enabled", isEnabled, defaultValue)
        }
    }

    /**
     * The built-in landscapes the user has picked at least once.
     */
    class NativeLandscapes : OptionsNode("nativeLandscapes") {
        private val ids = LinkedHashSet<String>()

        fun add(landscapeId: String) {
            // invalidate runs only for a landscape not yet in the set; picking one again changes
            // nothing.
            if (ids.add(landscapeId)) invalidate()
        }

        override fun doReadJson(j: JsonObject?) {
            ids.clear()
            ids.addAll(OptionsJson.getStringSet(j, "ids"))
        }

        override fun doWriteJson(j: MutableMap<String, Any>) {
            OptionsJson.setStringSet(j, "ids", ids)
        }
    }
}
