package interaction

import app.actions.Level.LevelId
import app.actions.ScriptArenaActor
import app.dog.DogActor
import app.pets.scenes.playAnimation
import grandpa.GrandpaActor

/**
 * Grandpa eats sausages and shares them with the dog: each round he takes a bite or tosses one
 * to the dog, who catches and eats it.
 */
class SausageInteraction(grandpa: GrandpaActor, private val dog: DogActor) :
    RoundsInteraction(grandpa, dog, "sausage", 2, 4) {
    private var locationId: LevelId = LevelId.default()

    /**
     * The place the scene happens at: the dog's, when the scene is readied.
     */
    fun getLocationId(): LevelId = locationId

    override fun prepare() {
        super.prepare()
        locationId = dog.getLevelId()
    }

    override fun openRound(s: ScriptArenaActor, first: Boolean) {
        s.playAnimation(if (first) "grandpa/eat/start" else "idle/sit_beg")
    }

    override fun playRound(s: ScriptArenaActor, first: Boolean, round: Int) {
        // Grandpa bites in odd rounds and tosses a sausage in even ones.
        val toss = round % 2 == 0
        if (first) {
            s.playAnimation(if (toss) "grandpa/eat/toss_sosiska" else "grandpa/eat/bite")
        } else {
            s.playAnimation(if (toss) "grandpa/eat/eat_one_sosiska" else "idle/sit_beg")
        }
    }

    override fun closeRound(s: ScriptArenaActor, first: Boolean) {
        s.playAnimation(if (first) "grandpa/eat/end" else "idle/be_friends")
    }
}
