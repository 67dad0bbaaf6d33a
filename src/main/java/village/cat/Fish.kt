/*
 * Fish actor from the cat's asset folder, sharing the cat's scale and defaulting to its run
 * animation.
 */
package village.cat

import app.actions.Arena
import village.Animal

class Fish(arena: Arena) : Animal(arena) {
    init {
        this.name = "fish";
        this.animalKind = "cat";
        this.baseFolder = "cat";
        this.setSkeletonFiles(arrayOf("fish.skel"));
        this.defaultAnimation = "run";
        this.scale = 0.32812497f;
    }
}
