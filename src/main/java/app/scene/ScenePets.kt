package app.scene

import app.dog.DogActor
import app.village.house.Kennel
import village.Pose
import village.VillageArena
import village.cat.Cat
import village.cat.CatWanderScript
import village.grandma.Grandma
import village.grandma.GrandmaWanderScript

/*
 * The pets' lives and scenes as the scene controller asks for them: calls of the actors' and
 * scripts' own members.
 */

/**
 * The dog starts its life again: it comes into the view and runs its own script.
 */
fun DogActor.startDogLife() = scheduleStartScript()

/**
 * The cat starts its life again with its wander script, as at the arena's launch.
 */
fun Cat.startCatLife() = startSitting()

/**
 * The dog's home: its kennel.
 */
fun DogActor.getHome(): Kennel = (getArena() as VillageArena).house.kennel

/**
 * The world x of the kennel's middle.
 */
fun Kennel.getCenterX(): Float = worldX

/**
 * The pose the dog takes at once.
 */
fun DogActor.setPose(pose: Pose) {
    targetPose = pose
}

/**
 * Grandma sits down on the bench to knit with her clew of yarn; the cat may come to play with it
 * ([flags] as the knitting scene's).
 */
fun Grandma.playWithClew(flags: UInt) = playSitScript(flags.toInt())

/**
 * Holds grandma's steps back by [ms] when the script starts.
 */
fun GrandmaWanderScript.setDelay(ms: Long) = pauseFor(ms)

/**
 * The cat starts with a fight with the other cat.
 */
fun CatWanderScript.setFight() = startCatFight()

/**
 * The cat has just landed (from the UFO): it stands and shakes itself first.
 */
fun CatWanderScript.setLanded() {
    setPose(Pose.STAND)
    queueSceneAnimation("idle/shakes_off")
}
