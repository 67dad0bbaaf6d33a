package banner

import java.util.WeakHashMap
import rs.core.event.Signal
import yo.lib.mp.window.YoWindow

/**
 * The window's side of its banner: the ad click event and the native window count, kept next to
 * the window as YoWindow itself does not declare them.
 */
private val adClickEvents = WeakHashMap<YoWindow, Signal>()

/**
 * Dispatched when the user clicks an ad of the window's banner.
 */
val YoWindow.adClickEvent: Signal
    get() = synchronized(adClickEvents) { adClickEvents.getOrPut(this) { Signal() } }

/**
 * A native window (dialog, menu) is open over the window.
 */
fun YoWindow.hasNativeWindows(): Boolean = isNativeWindowOpen

/**
 * Adds a listener that takes no value.
 */
internal fun Signal.add(listener: () -> Unit) = addFunction(listener, false)
