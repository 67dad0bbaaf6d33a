package platform

import rs.core.event.ObservableValue

/**
 * How this build runs. Release values by default; tests and the debug panel change them.
 */
object BuildFlags {
    @JvmField
    var isDebug = false

    fun isDebug(): Boolean = isDebug

    /**
     * Debug checks that throw instead of logging.
     */
    @JvmField
    var debug = false

    // Kinds of build and run
    @JvmField var isTest = false
    @JvmField var isTestMode = false
    @JvmField var isTestRun = false
    @JvmField var isTesting = false
    @JvmField var isBeta = false
    @JvmField var isDev = false
    @JvmField var isPreview = false
    @JvmField var isPreviewMode = false
    @JvmField var isPromoMode = false
    @JvmField var isDemo = false
    @JvmField var isKiosk = false
    @JvmField var isBenchmark = false
    @JvmField var isRestricted = false
    @JvmField var isSimplified = false
    @JvmField var strictChecks = false

    // Features switched by the build
    @JvmField var isLandscapeFixed = false
    @JvmField var liveDisabled = false
    @JvmField var openStoreOnUnlock = false
    @JvmField var regionButtonEnabled = false
    @JvmField var transparentUi = false
    @JvmField var hasExtraTopSpace = false
    @JvmField var useWidthAsHeight = false
    @JvmField var adsDisabled = false

    /**
     * The landscape does not animate: promo shots and previews.
     */
    @JvmField var staticMode = false

    /**
     * Preloading only, nothing plays.
     */
    @JvmField var preloadMode = false

    /**
     * How fast landscape actors live: 2 makes them move and play twice as fast.
     */
    @JvmField var timeScale = 1f

    /**
     * The app clock; its speed is [timeScale].
     */
    val clock = Clock

    /**
     * Same as [timeScale].
     */
    fun getSpeed(): Float = timeScale

    /**
     * Same as [timeScale].
     */
    fun getTimeScale(): Float = timeScale

    /**
     * An on/off build option read as getValue().
     */
    class FlagOption(private var flag: Boolean) {
        fun getValue(): Any = flag

        fun setValue(value: Boolean) {
            flag = value
        }
    }

    private val disableOption = FlagOption(false)

    /**
     * Whether ambient animals (birds, bunnies) are kept from spawning (debug).
     */
    fun getDisableOption(): FlagOption = disableOption

    object Clock {
        fun getSpeed(): Float = timeScale
    }

    /**
     * Whether landscape actors show a red spot at their pivot (debug).
     */
    @JvmField val showActorPivots = ObservableValue(false)

    private val ignoreActors = ObservableValue(false)

    private val interactive = ObservableValue(false)

    /**
     * Whether landscape actors are left idle (debug): they are made but not launched.
     */
    fun ignoreActorsFlag(): ObservableValue<Boolean> = ignoreActors

    /**
     * Whether the landscape shows the world coordinates under the pointer (debug).
     */
    fun interactiveFlag(): ObservableValue<Boolean> = interactive
}
