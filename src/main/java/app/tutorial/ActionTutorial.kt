package app.tutorial

import dialog.MessageDialog

/**
 * A step that asks for an action in a message dialog built through [actionBuilder]. Pressing its
 * button calls [openRadarTutorial] and then [onNext]; closing the dialog finishes the step.
 */
abstract class ActionTutorial(host: TutorialHost) : Tutorial(host) {
    val actionBuilder: MessageDialog = host.getWindow().dialogHelper.createDialog()

    override fun onStart() {
        actionBuilder.setOnResult {
            if (actionBuilder.isAccepted() && isRunning) {
                openRadarTutorial()
                onNext()
            }
        }
        actionBuilder.setOnClose { finish() }
        actionBuilder.show()
    }

    /**
     * Starts the step that follows an accepted action.
     */
    protected open fun openRadarTutorial() {}

    /**
     * The action was accepted; by default the step ends.
     */
    protected open fun onNext() {
        finish()
    }
}
