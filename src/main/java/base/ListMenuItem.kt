package base

/**
 * A row of a list menu: its [id], icon (a drawable id, or null) and [label]; an [emoji] shows
 * before the label.
 */
class ListMenuItem(val id: String, val icon: Int?, val label: String) {
    var emoji: String? = null
}
