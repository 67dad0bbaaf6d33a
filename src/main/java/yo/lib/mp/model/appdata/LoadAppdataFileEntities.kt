/*
 * Reads every path and date row of the appdata_file table into a list of AppdataFileEntity, sets
 * it as entities, then finishes the task; entities stays empty until the task runs.
 */
package yo.lib.mp.model.appdata

import app.cash.sqldelight.db.QueryResult
import database.PlatformDriver
import entity.AppdataFileEntity

/**
 * Reads the records of the downloaded appdata files from the database into [entities].
 */
class LoadAppdataFileEntities : rs.core.task.Task() {
    var entities: List<AppdataFileEntity> = emptyList()
        private set

    override fun doStart() {
        entities = PlatformDriver.driver.executeQuery(null, "SELECT path, date FROM appdata_file", { cursor ->
            val list = ArrayList<AppdataFileEntity>()
            while (cursor.next().value) {
                // Both columns must be non-null, since a null path or date throws here and the
                // task does not finish.
                list.add(AppdataFileEntity(cursor.getString(0)!!, cursor.getString(1)!!))
            }
            QueryResult.Value(list)
        }, 0).value
        done()
    }
}
