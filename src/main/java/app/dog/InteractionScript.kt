/*
 * Keeps the dog lying by a human and periodically asks for an interaction partner. On start the
 * dog sits, lies down and waits 0 to 4 seconds. Each idle either leaves after 30 idle seconds or
 * sends an "interaction_request". If a responder answered with value 1, a
 * DogHumanInteractionScript starts. Responses arrive through the bus listener added in onPlay and
 * removed in onPause.
 */
package app.dog

import emotion.defaultEmotion
import human.Human
import interaction.DogHumanInteractionScript
import script.EventBus
import script.Script
import script.WalkOffTrack
import track.WaitTrack

class InteractionScript(private val human: Human) : ScriptBase(), EventBus.Listener {
    private var response = 0

    fun getHuman(): Human {
        return human
    }
    private var responder: Script? = null

    override fun onChildFinished() = scheduleInteraction()

    override fun onIdle() {
        if (getIdleSeconds() >= 30f) {
            playAnimation("pose_change/lie_to_sit")
            playAnimation("pose_change/sit_to_stand")
            addTrack(WalkOffTrack())
            finishWhenIdle()
        } else {
            if (tryInteract()) return
            scheduleInteraction()
        }
    }

    override fun onStart() {
        playAnimation("pose_change/stand_to_sit")
        playAnimation("pose_change/sit_to_lie")
        addWait(getRandom().nextInt(0, 5) * 1000L)
    }

    /**
     * Waits 10 to 19 seconds between attempts, because nextLong excludes its upper bound. It is
     * also scheduled after each child script finishes.
     */
    private fun scheduleInteraction() = addTrack(WaitTrack(getRandom().nextLong(10L, 20L) * 1000L))

    private fun tryInteract(): Boolean {
        // Reset before dispatch so an old answer is not reused. Only a response set by a listener
        // during dispatch is seen on the next line.
        response = 0
        getEventBus().dispatch(EventBus.Event("interaction_request", this, getCode()))
        if (response == 1) setInteraction(
            DogHumanInteractionScript(
                this,
                responder ?: error("Required value was null."),
                human
            )
        )
        // Reports whether an interaction is set, including one already set before this call.
        return getInteraction() != null
    }

    fun onInteractionResponse(event: EventBus.Event) {
        getLandscape().getContext().getThreadController().checkThread()
        if (event.type == "interaction_response") {
            response = event.value
            responder = event.script
        }
    }

    companion object {
    }

    /**
     * The cast requires every delivered event to be an EventBus.Event.
     */
    override fun onEvent(e: Any?) = onInteractionResponse(e as EventBus.Event)

    override fun onFinish() {
        getDog().setEmotion(defaultEmotion())
    }

    override fun onPlay() {
        getEventBus().addListener("interaction_response", this)
    }

    override fun onPause() {
        getEventBus().removeListener("interaction_response", this)
    }
}
