package app.migration

import app.geolocation.LocationInfoCache
import rs.core.log
import rs.core.task.Task
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The upgrade step run at every start: landscape ids stored in an older form (a built-in landscape
 * by its short name) are rewritten to the current form, in the cached locations and in the geo
 * location info.
 */
class CommonMigrationTask : Task() {
    override fun doStart() {
        var changed = false
        for (info in LocationInfoCache.getInfos().values) {
            val id = info.landscape ?: continue
            val newId = LandscapeInfo.normalizeId(id)
            if (newId == id) continue
            log("CommonMigrationTask, location id=${info.id}, $id replaced with $newId")
            info.landscape = newId
            info.apply()
            changed = true
        }
        if (changed) LocationInfoCache.notifyChange()

        val codec = YoModel.geoCodec
        val geoInfo = codec.getGeoLocationInfo()
        val id = geoInfo.landscape
        if (id != null) {
            val newId = LandscapeInfo.normalizeId(id)
            if (newId != id) {
                log("CommonMigrationTask, geoLocationInfo, $id replaced with $newId")
                geoInfo.landscape = newId
                codec.apply()
            }
        }
        done()
    }
}
