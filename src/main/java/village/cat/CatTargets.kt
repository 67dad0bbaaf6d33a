package village.cat

import app.actions.ArenaActor
import app.actions.ArenaTarget
import app.tasks.CallbackTask
import app.tasks.PlayAnimationTask
import app.tasks.ScriptAction
import app.task.Task
import app.time.TimeUtils
import app.village.moroz.Gift
import village.Pose
import village.VillageArena
import village.animal.AnimalTargetBase
import village.arena.ArenaState
import village.common.AnimalDirection
import village.map.ArenaLevel.AnimalLevel

/*
 * The places the cat goes to and what it does there.
 */

/**
 * The cat's way to a gift meant for it.
 */
object CatGift {
    fun GiftUnwrapState(cat: ArenaActor, gift: Gift): CatUnwrapGiftScene.GiftUnwrapState =
        CatUnwrapGiftScene.GiftUnwrapState(cat as Cat, gift)
}

object CatBackyard {
    /**
     * The far end of the backyard.
     */
    class ArenaBackyardTarget(arena: VillageArena) : ArenaTarget(arena.cat.getViewportSideWorldX(2) - EDGE_MARGIN, AnimalLevel.BACKYARD) {
        init {
            direction = 2
        }
    }

    const val EDGE_MARGIN = 100f
}

/**
 * A stroll along the backyard in the direction the cat faces.
 */
object CatStroll {
    class Target(direction: Int) : AnimalTargetBase(AnimalLevel.BACKYARD) {
        init {
            setDirection(direction)
        }

        override fun createInteraction(): Task = CatRestInteraction(Pose.SIT, Cat.getSitFrames(), 1)
    }
}

/**
 * The tree by the pond: the cat sits under it (not while grandpa shakes it).
 */
class ArenaTreeTarget(private val script: CatScript) : AnimalTargetBase(AnimalLevel.TREE) {
    init {
        setDirection(2)
    }

    override fun isAvailable(): Boolean = !script.getCatFlags().isFlagSet("tree_shake")

    override fun createInteraction(): Task = CatRestInteraction(Pose.SIT, Cat.getSitFrames(), 2)
}

/**
 * The cat wanders off along the backyard.
 */
class WanderBackyardAction : CatScript("wander_backyard") {
    override fun doAttach() {
        walkToLevel(AnimalLevel.BACKYARD, AnimalDirection.opposite(getArenaActor().direction)) {}
        finish()
    }
}

/**
 * The cat takes [pose] and plays [repeats] of its idle [frames].
 */
open class CatRestInteraction(private val pose: Pose, private val frames: Array<String>, private val repeats: Int) : Task() {
    override fun getTypeName() = "CatRest"

    override fun queuePoseChanges() {
        val cat = owner.getArenaActor() as Cat
        val steps = ArrayList<ScriptAction>()
        steps.add(cat.createPoseAction(pose))
        steps.add(CallbackTask { onPoseTaken(cat) })
        repeat(repeats) { steps.add(PlayAnimationTask(frames.random())) }
        owner.commandProcessor.addAll(0, steps)
        finish()
    }

    protected open fun onPoseTaken(cat: Cat) {
        when (pose) {
            Pose.SIT -> cat.sitStartTime = TimeUtils.now()
            Pose.LIE, Pose.LIE_BACK -> cat.lieStartTime = TimeUtils.now()
            Pose.STAND -> cat.standStartTime = TimeUtils.now()
            // A cat takes no other pose (H15: Pose.VERTICAL_FRONT is the pig's).
            else -> {}
        }
    }
}

/**
 * The cat sits by grandpa fishing and watches.
 */
class FishingInteraction : CatRestInteraction(Pose.SIT, Cat.getSitFrames(), 3)

/**
 * The cat lies down on the bench by grandma.
 */
class GrandmaBenchInteraction : CatRestInteraction(Pose.LIE, Cat.getLieRestFrames(), 3)

/**
 * The cat sits at the milk bowl and drinks.
 */
class MilkBowlInteraction : CatRestInteraction(Pose.SIT, Cat.getSitFrames(), 2) {
    override fun onPoseTaken(cat: Cat) {
        super.onPoseTaken(cat)
        ArenaState.of(cat.getArena()).drink(DRINK_AMOUNT)
    }

    companion object {
        const val DRINK_AMOUNT = 0.5f
    }
}
