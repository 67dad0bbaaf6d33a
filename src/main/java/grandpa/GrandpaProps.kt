package grandpa

import app.actions.Arena
import app.actions.ArenaActor
import rs.lib.mp.pixi.DisplayObjectContainer

/*
 * Setup helpers of the small grandpa props (stick, snow angels, water splashes...) built as plain
 * ArenaActors: the asset folder, atlas, skeleton files, default animation and scale they load with.
 */

/**
 * The container the arena's actors are drawn in.
 */
fun Arena.getLayer(): DisplayObjectContainer = container

/**
 * The arena the actor lives in.
 */
val ArenaActor.arena: Arena
    get() = getArena()

/**
 * The root container of the arena, where props are added.
 */
val Arena.root: DisplayObjectContainer
    get() = container

/**
 * The atlas (texture) folder of the actor.
 */
fun ArenaActor.setAtlasFolder(value: String) {
    prefix = value
}

/**
 * The folder (skeleton archive) the actor's skeleton files come from.
 */
fun ArenaActor.setSkeletonFolder(value: String) {
    parentName = value
}

/**
 * The skeleton files loaded from the skeleton folder.
 */
fun ArenaActor.setSkeletonFiles(vararg value: String) {
    skeletonFiles = arrayOf(*value)
}

@JvmName("setSkeletonFileArray")
fun ArenaActor.setSkeletonFiles(value: Array<String>) {
    skeletonFiles = value
}

fun ArenaActor.setZOrderUpdateEnabled(value: Boolean) {
    isZOrderUpdateEnabled = value
}

/**
 * The id of the asset folder the actor's skeleton and atlas come from, e.g. "grandpa".
 */
var ArenaActor.levelId: String
    get() = parentName
    set(value) {
        parentName = value
    }

/**
 * The label (atlas name prefix) of the actor's textures.
 */
fun ArenaActor.setLabel(value: String) {
    prefix = value
}

/**
 * The looping animation the actor is posed with once loaded.
 */
var ArenaActor.animationName: String
    get() = baseAnimation ?: ""
    set(value) {
        baseAnimation = value
    }

/**
 * The folder the actor's skeleton files come from.
 */
fun ArenaActor.setSkeletonPath(value: String) {
    setSkeletonFolder(value)
}

/**
 * The skeleton files the actor loads.
 */
fun ArenaActor.loadSkeletons(files: Array<String>) {
    skeletonFiles = files
}
