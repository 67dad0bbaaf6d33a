package app.village.moroz

import context.LandscapeContext
import java.util.Calendar
import sound.SoundManager
import java.util.Locale
import java.util.TimeZone
import yo.core.options.AppOptions

/**
 * The New Year holiday season of a landscape context: from December 20 to January 14 at the
 * context's local time.
 */
class Holidays(private val context: LandscapeContext) {
    private val holidayOption = HolidayOption(this)

    fun isHolidayTime(): Boolean {
        val moment = context.moment
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.timeInMillis = moment.timestamp() + (moment.timeZone * 3_600_000L).toLong()
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        return month == Calendar.DECEMBER && day >= 20 || month == Calendar.JANUARY && day <= 14
    }

    /**
     * Whether holiday visitors are shown now; its value is a Boolean.
     */
    fun getHolidayOption(): HolidayOption = holidayOption
}

class HolidayOption(private val holidays: Holidays) {
    fun getValue(): Any = holidays.isHolidayTime()
}

val LandscapeContext.holidays: Holidays
    get() = Holidays(this)

/**
 * The user's country code (ISO 3166), from the device locale.
 */
fun LandscapeContext.getCountry(): String = Locale.getDefault().country

/**
 * A context that is not ready yet is busy; holiday visits wait.
 */
val LandscapeContext.isBusy: Boolean
    get() = !isReady

/**
 * The context's sound manager.
 */
val LandscapeContext.audio: SoundManager
    get() = checkNotNull(soundManager) { "LandscapeContext has no sound manager" }

internal fun isPremium(): Boolean = AppOptions.isPremium()
