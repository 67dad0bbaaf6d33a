package app.location

/**
 * ISO 3166 country codes the app treats specially.
 */
object CountryCode {
    const val RUSSIA = "RU"
}
