/*
 * Runs fade and slide animations on one view and reports when a fade-in or fade-out takes effect.
 * The view is held weakly, so expand, show and hide do nothing once it has been collected. show
 * and hide share the animating flag: each sets it before starting, their listeners act only while
 * it is set, and the end of each animation clears it. showEvent fires when a fade-in starts and
 * hideEvent when a fade-out ends. The companion's fadeOutAndHide works on any view without
 * touching this state.
 */
package ui.view

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import app.R
import java.lang.ref.WeakReference
import rs.core.event.Signal as Event
import rs.core.log

class AnimationHelper(view: View) {
    /**
     * Milliseconds; replaces whatever duration the fade resources declare, for both show and hide.
     */
    private val showDuration = 200L
    var expandDuration = 300L;

    val hideEvent = Event()
    val showEvent = Event()

    val isAnimating: Boolean
        get() = animating

    private var animating = false
    private val viewRef = WeakReference(view)
    private val listeners = ArrayList<Any>()

    fun expand() {
        val view = viewRef.get()
        if (view != null) {
            expandView(view)
        }
    }

    /**
     * Slides the view in from one full height above its place; e.g. a view 120 px tall moves from
     * y = -120 to 0 over expandDuration.
     */
    private fun expandView(view: View) {
        val height = view.height
        // A zero height, such as before layout, would give an animation that moves nothing, so it
        // is logged and skipped.
        if (height == 0) {
            log("AnimationHelper::", "expandView. Nothing to expand. Height is zero for ${view}")
            return
        }

        val anim = TranslateAnimation(0f, 0f, -height.toFloat(), 0f)
        anim.duration = expandDuration
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {}

            override fun onAnimationRepeat(animation: Animation) {}

        })

        view.startAnimation(anim)
    }

    fun show() {
        val b = viewRef.get() ?: return
        val anim = AnimationUtils.loadAnimation(b.context, R.anim.fade_in)
        anim.duration = showDuration
        anim.interpolator = LinearInterpolator()
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                if (!isAnimating) {
                    return
                }
                b.visibility = View.VISIBLE
                showEvent.fire(null)
            }

            override fun onAnimationEnd(animation: Animation) {
                animating = false
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        // Kept invisible until the fade-in actually starts, where the listener makes it visible.
        b.visibility = View.INVISIBLE
        // Must be set before startAnimation, because onAnimationStart only reveals the view and
        // fires showEvent while the flag is set.
        animating = true
        b.startAnimation(anim)
    }

    fun hide() {
        val b = viewRef.get() ?: return
        val anim = AnimationUtils.loadAnimation(b.context, R.anim.fade_out)
        anim.duration = showDuration
        anim.interpolator = LinearInterpolator()
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                if (!isAnimating) {
                    return
                }

                b.visibility = View.INVISIBLE
                animating = false
                hideEvent.fire(null)
            }

            override fun onAnimationRepeat(animation: Animation) {

            }

        })

        // Set before starting so the end listener proceeds to hide the view and fire hideEvent.
        animating = true
        b.startAnimation(anim)
    }

    companion object {
        /**
         * Fades the view out over 500 ms and then sets it GONE, so it also stops taking layout
         * space, unlike hide, which leaves it INVISIBLE.
         */
        fun fadeOutAndHide(view: View) {
            val anim = AnimationUtils.loadAnimation(view.context, R.anim.fade_out)
            anim.duration = 500
            anim.interpolator = LinearInterpolator()
            anim.setAnimationListener(HideAfterAnimationListener(view))
            view.startAnimation(anim)
        }

        private class HideAfterAnimationListener(private val view: View) : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                view.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {

            }

        }
    }
}
