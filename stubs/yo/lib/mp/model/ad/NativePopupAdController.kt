// Stand-in for the ad SDK's native popup ads (outside code): no popup ad is ever loaded or shown.
package yo.lib.mp.model.ad

/**
 * Native popup ads of a window. This stand-in shows none.
 */
open class NativePopupAdController
