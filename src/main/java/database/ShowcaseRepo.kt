package database

/**
 * The stored showcase records, in the app's database.
 */
class ShowcaseRepo {
    fun deleteShowcaseRecords() {
        PlatformDriver.driver.execute(null, "DELETE FROM showcase", 0)
    }
}
