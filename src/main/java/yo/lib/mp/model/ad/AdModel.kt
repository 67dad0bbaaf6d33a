package yo.lib.mp.model.ad

import rs.core.event.Signal

/**
 * The app's ads: whether ads may be requested (consent given, ads allowed) and the rewarded
 * videos' results.
 */
class AdModel {
    var canRequestAds = true

    /**
     * Dispatched with each [RewardedVideoResult].
     */
    val onRewardedVideoResult = Signal()
}
