/*
 * Shows a landscape's cover picture in a view that the fragment's owner supplies through bindView.
 * In onCreate it reads the landscape id from its arguments, puts the item into the CoverViewModel
 * scoped to the parent fragment, and starts a load when none has run. The bitmap is observed only
 * once both the view model and a bound view exist. The two can arrive in either order, so wire
 * runs from both bindView and onCreate, and whichever runs second completes the wiring. onDestroy
 * removes the observer.
 */
package cardview

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import cardmodel.CoverViewModel
import carddata.LandscapeItem
import cardres.CardIds
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * The cover picture of the card in portrait: it sets the parent's [CoverViewModel] to its
 * landscape, loads the picture and shows it in the view it is bound to.
 */
class CoverFragment : Fragment() {
    private var boundView: View? = null
    private var viewModel: CoverViewModel? = null

    /**
     * The listener is kept in a field so that the same instance can later be passed to unobserve.
     */
    private val bitmapListener: (Bitmap?) -> Unit = { b -> showBitmap(b) }

    fun bindView(view: View) {
        boundView = view
        wire()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment throws if it was created without the landscapeId argument that newInstance
        // sets.
        val id = checkNotNull(arguments?.getString("landscapeId"))
        val vm = ViewModelProvider(requireParentFragment()).get(CoverViewModel::class.java)
        vm.setItem(LandscapeItem(id, LandscapeInfoCollection.getOrNull(id)))
        viewModel = vm
        wire()
        // The load starts only when the view model is neither loaded nor loading. A fragment
        // re-created over the same view model therefore does not start a second load.
        if (!vm.getLoaded().getValue() && !vm.getLoading().getValue()) vm.load()
    }

    private fun wire() {
        val vm = viewModel ?: return
        if (boundView == null) return
        // Removing the listener before adding it stops repeated wire calls from registering it
        // twice.
        vm.bitmap.unobserve(bitmapListener)
        vm.bitmap.observe(bitmapListener)
    }

    private fun showBitmap(bitmap: Bitmap?) {
        // A null bitmap leaves the image as it is.
        if (bitmap == null) return
        val image = boundView?.findViewById<ImageView>(CardIds.coverFragmentImage) ?: return
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        image.setImageBitmap(bitmap)
    }

    override fun onDestroy() {
        // The view model is scoped to the parent fragment and can outlive this one, so the
        // listener is removed here.
        viewModel?.bitmap?.unobserve(bitmapListener)
        super.onDestroy()
    }

    companion object {
        fun newInstance(item: LandscapeItem): CoverFragment {
            val fragment = CoverFragment()
            val args = Bundle()
            args.putString("landscapeId", item.landscapeId)
            fragment.arguments = args
            return fragment
        }
    }
}
