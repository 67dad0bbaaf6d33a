package app.armature

/**
 * Makes the armatures (parts) of the figure [name], a new one for each call.
 */
class ArmatureFactory(val name: String) {
    fun getPart(part: String): Armature = Armature(part)
}
