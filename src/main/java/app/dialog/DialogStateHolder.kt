/*
 * Holds a dialog state that callers can replace in place.
 */
package app.dialog

class DialogStateHolder(@JvmField var dialogState: DialogState) {
    companion object
}
