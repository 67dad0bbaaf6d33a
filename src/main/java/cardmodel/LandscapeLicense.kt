package cardmodel

import time.TimeUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * Which landscapes the user's licence opens. The village and the user's own landscapes (files and
 * content urls) are free; the others need the paid licence, the app's trial, or a trial of their
 * own (started from the card, [LandscapeInfo.trialTimestamp] plus [LandscapeInfo.trialDaysCounter]
 * days).
 */
object LandscapeLicense {
    private const val DAY_MS = 24 * 60 * 60 * 1000L

    fun isFreeLandscape(landscapeId: String): Boolean =
        LandscapeInfo.normalizeId(landscapeId) == NativeLandscapeIds.VILLAGE ||
            LandscapeInfo.isLocal(landscapeId) || LandscapeInfo.isContentUrl(landscapeId)

    fun isTrialActive(info: LandscapeInfo): Boolean =
        info.trialTimestamp > 0 && TimeUtils.now() < info.trialTimestamp + info.trialDaysCounter * DAY_MS

    fun isLocked(info: LandscapeInfo): Boolean {
        if (isFreeLandscape(info.id)) return false
        val license = YoModel.licenseManager
        if (!license.isFree || license.isTrial) return false
        return !isTrialActive(info)
    }

    /**
     * A trial of [days] days from now.
     */
    fun startTrial(info: LandscapeInfo, days: Int) {
        info.trialDaysCounter = days
        info.trialTimestamp = TimeUtils.now()
    }
}
