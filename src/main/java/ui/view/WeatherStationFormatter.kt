/*
 * Builds the display label for a weather station, putting a bold short name before the full name
 * when the two differ.
 */
package ui.view

import android.graphics.Typeface
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import locale.AppFlags
import app.geolocation.Station

fun buildStationLabel(stationInfo: Station): CharSequence {
    val ssb = SpannableStringBuilder()
    ssb.append(stationInfo.name)

    val shortName = stationInfo.shortName
    // e.g. name "Central" with short name "CEN" gives the localized prefix, then "CEN Central"
    // with "CEN" in bold.
    if (shortName != null && stationInfo.name != shortName) {
        ssb.insert(0, "$shortName ")
        ssb.setSpan(StyleSpan(Typeface.BOLD), 0, shortName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    ssb.insert(0, AppFlags.localize("Weather station") + ": ")
    return ssb
}
