/*
 * Builds a tap-to-dismiss spotlight over a target view, with a translated hint and the theme's
 * mask colour, and calls the supplied callback once the user dismisses it.
 */
package app.showcase

import android.app.Activity
import android.view.View
import androidx.core.content.ContextCompat
import locale.AppFlags as Translator
import res.Colors
import ui.UiUtil
import uk.co.deanwild.materialshowcaseview.IShowcaseListener
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

/**
 * Builds the landscape creation showcase.
 */
object ShowcaseBuilder {
    /**
     * JvmStatic lets Java callers call this as a plain static method.
     */
    @JvmStatic
    fun createLandscapeShowcase(activity: Activity, target: View, onDismiss: () -> Unit): MaterialShowcaseView {
        val color = ContextCompat.getColor(activity, Colors.showcase)
        // Touching either the mask or the target dismisses the showcase, and the target still
        // receives its touch.
        val showcase = MaterialShowcaseView.Builder(activity)
            .setTarget(target)
            .setContentText(Translator.translate("Create landscape from your photo"))
            .setMaskColour(color)
            .setDismissOnTouch(true)
            .setTargetTouchable(true)
            .setDismissOnTargetTouch(true)
            .setShapePadding(UiUtil.dpToPx(activity, 48) / 2)
            .setListener(object : IShowcaseListener {
                override fun onShowcaseDismissed(showcaseView: MaterialShowcaseView) {
                    // The caller's onDismiss runs only when the showcase is dismissed.
                    onDismiss.invoke()
                }

                override fun onShowcaseDisplayed(showcaseView: MaterialShowcaseView) {
                    // no-op
                }
            })
            .build()
        // The view is returned built but not shown, so the caller decides when to show it.
        return showcase
    }
}
