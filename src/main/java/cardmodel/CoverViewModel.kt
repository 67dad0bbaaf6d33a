package cardmodel

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import carddata.LandscapeItem
import core.AppContext
import cover.CoverImageLoader
import rs.core.event.EventListeners
import rs.core.event.LiveValue
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The card's cover: the picture (loaded on [load]), the title, the "premium" notice of a locked
 * landscape and the status badge of a running trial.
 */
class CoverViewModel : ViewModel() {
    val title = LiveValue<String?>()
    val noticeVisible = LiveValue(false)
    val statusVisible = LiveValue(false)
    val bitmap = LiveValue<Bitmap?>()
    private val loading = LiveValue(false)
    private val loaded = LiveValue(false)
    private var item: LandscapeItem? = null
    private var loader: CoverImageLoader? = null

    fun getLoading(): LiveValue<Boolean> = loading

    fun getLoaded(): LiveValue<Boolean> = loaded

    fun setItem(item: LandscapeItem) {
        this.item = item
        val info = item.info
        title.setValue(info?.name ?: item.landscapeId)
        noticeVisible.setValue(info != null && LandscapeLicense.isLocked(info))
        statusVisible.setValue(info != null && LandscapeLicense.isTrialActive(info))
    }

    fun load() {
        val item = item ?: return
        loader?.dispose()
        val l = CoverImageLoader(AppContext.getContext())
        l.onBitmapReady.addListener(EventListeners.create<Bitmap?> { b -> onBitmap(b) })
        loader = l
        loading.setValue(true)
        l.load(item)
    }

    private fun onBitmap(b: Bitmap?) {
        bitmap.setValue(b)
        loaded.setValue(b != null)
        loading.setValue(false)
    }

    /**
     * A tap on the title tries the picture again when it did not load.
     */
    fun onTitleClick() {
        if (!loaded.getValue() && !loading.getValue()) load()
    }

    /**
     * The cover takes its title and badges from the loaded manifest, with or without an item (in
     * landscape orientation no cover fragment sets one).
     */
    fun onManifestLoaded(info: LandscapeInfo) {
        setItem(LandscapeItem(item?.landscapeId ?: info.id, info))
    }

    override fun onCleared() {
        loader?.dispose()
    }
}
