package yo.lib.mp.model.ui

/**
 * What the landscape organizer returns. [resultCode] tells the follow-up: 14 applies the surprise
 * [surpriseId], 15 opens the menu, 16 the options, 17 to 19 an edit page (19 for [landscapeId]).
 */
class LandscapeOrganizerResult(val resultCode: Int) {
    /**
     * Empty unless [resultCode] is 14.
     */
    var surpriseId: String = ""

    /**
     * The landscape an edit page is opened for.
     */
    var landscapeId: String? = null

    /**
     * The landscape the user selected; null when the selection was kept.
     */
    var selectedLandscapeId: String? = null

    /**
     * The geo landscape binding chosen in the organizer; null when none.
     */
    var geoLandscapeBinding: String? = null

    var isLandscapeModified = false
    var isLandscapeUnlocked = false
    var isLandscapeCreated = false
}
