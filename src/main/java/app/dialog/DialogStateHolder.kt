package app.dialog

import n9.DialogState

/**
 * The state is a var, so one holder can be given a new state without being replaced.
 */
class DialogStateHolder(@JvmField var dialogState: DialogState) {
    companion object
}
