/*
 * Selectable titled entry whose string form shows only the title.
 */
package app.dialog

class TitledItemState(
    id: Int,
    title: String,
    @JvmField var selected: Boolean
) : TitledState(id, title) {
    override fun toString(): String = "t=$title"
}
