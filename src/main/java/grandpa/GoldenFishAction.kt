package grandpa

import app.actions.FinishAction
import movement.ArriveTask
import movement.WalkToPointTask
import tasks.PlayAnimTask
import kotlin.random.Random

/**
 * Grandpa fishes at the pond (spot 50) in summer, hoping for the golden fish, and goes home (H13;
 * the fishing helper may extend it).
 */
class GoldenFishAction : GrandpaActor2("grandpa_golden_fish") {
    /**
     * The name of the scenario the starter plays the scene in ("goldenFish" for the season track).
     */
    private var scenario: String? = null

    fun setScenario(value: String) {
        scenario = value
    }

    override fun isReadyToRun(): Boolean = getSeason() != "winter" && !human.context.weather.isRaining

    override fun onStart() {
        leaveHome()
        addTaskActor(WalkToPointTask(50))
        addTaskActor(ArriveTask())
        addTaskActor(PlayAnimTask("fishing/start"))
        repeat(Random.nextInt(3, 8)) { addTaskActor(PlayAnimTask("fishing/idle")) }
        addTaskActor(PlayAnimTask("fishing/finish"))
        addTaskActor(WalkToPointTask(2))
        addTaskActor(ArriveTask())
        addTaskActor(createEnterHomeTask())
        addTaskActor(FinishAction())
    }

    companion object {
        /**
         * The fish grandpa can catch (the "fish" slot's attachments); the first is the golden
         * fish. (H14)
         */
        val dragonIds = listOf("gold_fish", "fish_1", "fish_2", "fish_3")

        /**
         * What he can pull out instead of a fish (the "garbage" slot's attachments). (H14)
         */
        val garbageIds = listOf("banka", "boot", "tire")

        /**
         * Seconds he fishes before he packs up and goes home. (H14)
         */
        const val chance = 150f
    }
}
