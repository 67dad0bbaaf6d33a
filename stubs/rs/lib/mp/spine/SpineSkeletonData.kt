// Stands in for the native Spine runtime's skeleton data (spine-cpp SkeletonData read by the
// engine's C++ side). It keeps what the app reads back: bones, slots, skins with their
// attachments, animations with their durations and events.
//
// The skeleton file it reads is plain JSON:
// {
//   "bones": [{"name": "root"}, {"name": "ground", "parent": "root", "x": 0, "y": 10}],
//   "slots": [{"name": "body", "bone": "root", "attachment": "body"}],
//   "skins": {"default": {"body": {"body": {"x": -20, "y": -60, "width": 40, "height": 60}}}},
//   "animations": {"walk/default": {"duration": 1.0, "events": [{"time": 0.5, "name": "snd"}]}}
// }
// Coordinates are display units, y down. An attachment is a box placed relative to its slot's
// bone. Durations and event times are seconds.
package rs.lib.mp.spine

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.core.json.JsonUtil

/**
 * Bones, slots, skins and animations of a skeleton, as read from one or more skeleton files.
 */
class SpineSkeletonData {
    class Bone(val name: String, val parent: String?, val x: Float, val y: Float)

    class Slot(val name: String, val bone: String, val attachment: String?)

    class Attachment(val name: String, val x: Float, val y: Float, val width: Float, val height: Float)

    class Event(val time: Float, val name: String)

    class Animation(val name: String, val duration: Float) {
        val events = ArrayList<Event>()
    }

    val bones = LinkedHashMap<String, Bone>()
    val slots = ArrayList<Slot>()

    /**
     * Skin name -> slot name -> attachment name -> attachment.
     */
    val skins = LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, Attachment>>>()
    val animations = LinkedHashMap<String, Animation>()

    fun findSlot(name: String): Slot? = slots.firstOrNull { it.name == name }

    /**
     * The bone's setup position in skeleton space: its offset plus its parents'.
     */
    fun bonePosition(name: String): FloatArray {
        // A skeleton without art has every bone at its origin.
        var bone = bones[name] ?: if (bones.isEmpty()) return floatArrayOf(0f, 0f) else throw IllegalArgumentException("Bone not found: $name")
        var x = 0f
        var y = 0f
        while (true) {
            x += bone.x
            y += bone.y
            bone = bones[bone.parent ?: break] ?: break
        }
        return floatArrayOf(x, y)
    }

    /**
     * Adds the content of one skeleton file. Later files add to or replace what earlier ones
     * defined under the same names.
     */
    fun read(json: JsonObject) {
        (json["bones"] as? JsonArray)?.forEach {
            val o = it.jsonObject
            val name = requireNotNull(JsonUtil.getString(o, "name")) { "bone without name" }
            bones[name] = Bone(name, JsonUtil.getString(o, "parent"), number(o, "x"), number(o, "y"))
        }
        (json["slots"] as? JsonArray)?.forEach {
            val o = it.jsonObject
            val name = requireNotNull(JsonUtil.getString(o, "name")) { "slot without name" }
            slots.removeAll { s -> s.name == name }
            slots.add(Slot(name, JsonUtil.getString(o, "bone") ?: "root", JsonUtil.getString(o, "attachment")))
        }
        JsonUtil.getObject(json, "skins")?.forEach { (skinName, skinJson) ->
            val skin = skins.getOrPut(skinName) { LinkedHashMap() }
            skinJson.jsonObject.forEach { (slotName, slotJson) ->
                val slotAttachments = skin.getOrPut(slotName) { LinkedHashMap() }
                slotJson.jsonObject.forEach { (attachmentName, a) ->
                    val o = a.jsonObject
                    slotAttachments[attachmentName] = Attachment(attachmentName, number(o, "x"), number(o, "y"), number(o, "width"), number(o, "height"))
                }
            }
        }
        JsonUtil.getObject(json, "animations")?.forEach { (animationName, animationJson) ->
            val o = animationJson.jsonObject
            val animation = Animation(animationName, number(o, "duration"))
            (o["events"] as? JsonArray)?.forEach {
                val e = it.jsonObject
                animation.events.add(Event(number(e, "time"), requireNotNull(JsonUtil.getString(e, "name")) { "event without name in $animationName" }))
            }
            animations[animationName] = animation
        }
    }

    private fun number(o: JsonObject, key: String): Float = o[key]?.jsonPrimitive?.float ?: 0f

    companion object {
        fun parse(texts: List<String>): SpineSkeletonData {
            val data = SpineSkeletonData()
            for (text in texts) {
                data.read(requireNotNull(JsonUtil.parse(text)) { "skeleton file is not a JSON object" })
            }
            return data
        }
    }
}
