package app.migration

import rs.core.log
import rs.core.task.Task
import yo.core.options.OptionsStorage

/**
 * Imports the flags older versions kept in the legacy preferences file into [OptionsStorage]; a
 * flag already stored keeps its value. Marks the import done, so it runs once.
 */
class LegacyImportTask : Task() {
    override fun doStart() {
        val flags = OptionsStorage.getLegacyFlags()
        for ((key, value) in flags) {
            if (OptionsStorage.contains(key)) continue
            OptionsStorage.putBoolean(key, value)
        }
        log("LegacyImportTask, ${flags.size} legacy flags read")
        OptionsStorage.setLegacyImportDone(true)
        done()
    }
}
