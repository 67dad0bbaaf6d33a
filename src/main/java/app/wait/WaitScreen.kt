package app.wait

import app.ui.PictureView
import app.geolocation.LocationInfoCache
import platform.Platform
import rs.lib.mp.pixi.Quad
import text.FontStyle
import text.TextField
import yo.lib.mp.model.YoModel

/**
 * The screen shown while the window waits for a landscape or a location: a backdrop of the
 * stage's width and the given height.
 */
class WaitScreen : PictureView() {
    private val backdrop = Quad()

    init {
        name = "waitScreen"
        addChild(backdrop)
    }

    fun setHeight(value: Int) = setHeight(value.toFloat())

    /**
     * The line that names the location being loaded.
     */
    var banner: Banner? = null
        private set

    fun createBanner(): Banner = Banner()

    fun setBanner(value: Banner?) {
        banner?.let { removeChild(it) }
        banner = value
        value?.let { addChild(it) }
        invalidate()
    }

    /**
     * Names a location: its display name once its info is cached, else its id.
     */
    class Banner : TextField(FontStyle(18f)) {
        var locationId: String? = null
            private set

        /**
         * The location's info lives on the main thread, so the name is read there and shown here.
         */
        fun setLocation(id: String) {
            locationId = id
            Platform.mainThread().post {
                val info = LocationInfoCache.findInfo(YoModel.locationManager.resolveId(id))
                val name = info?.displayName ?: id
                threadController.post { if (locationId == id && !isDisposed()) setText(name) }
            }
        }
    }

    override fun doLayout() {
        val stage = stage
        val w = if (getExplicitWidth().isNaN() && stage != null) stage.width.toFloat() else getWidth()
        setMeasuredSize(w, getHeight())
        backdrop.width = getWidth()
        backdrop.height = getHeight()
        banner?.let { it.x = (getWidth() - it.getWidth()) / 2; it.y = getHeight() / 2 }
    }
}
