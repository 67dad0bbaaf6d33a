package interaction

import app.actions.ScriptArenaActor
import app.dog.DogActor
import app.pets.scenes.playAnimation
import grandpa.GrandpaActor

/**
 * Grandpa gives the dog sugar: the dog sits and begs, grandpa holds out a lump each round, and
 * the dog eats it.
 */
class SugarInteraction(grandpa: GrandpaActor, dog: DogActor) :
    RoundsInteraction(grandpa, dog, "sugar", 1, 3) {
    override fun openRound(s: ScriptArenaActor, first: Boolean) {
        s.playAnimation(if (first) "sugar/take_out" else "sugar/sit_beg")
    }

    override fun playRound(s: ScriptArenaActor, first: Boolean, round: Int) {
        s.playAnimation(if (first) "sugar/give" else "sugar/eat")
    }

    override fun closeRound(s: ScriptArenaActor, first: Boolean) {
        s.playAnimation(if (first) "sugar/pet" else "sugar/happy")
    }
}
