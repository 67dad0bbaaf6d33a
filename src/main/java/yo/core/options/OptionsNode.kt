package yo.core.options

import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonUtil

/**
 * A group of options stored as one JSON object under [name] in its parent's object. Subclasses
 * read and write their own keys; child nodes are read and written under their names. A setter
 * calls [invalidateOnChange], and a changed value reaches the root, which saves and notifies.
 */
abstract class OptionsNode(val name: String) {
    var parent: OptionsNode? = null
        private set

    private val children = ArrayList<OptionsNode>()

    fun addChild(child: OptionsNode) {
        check(child.parent == null) { "${child.name} already has a parent" }
        child.parent = this
        children.add(child)
    }

    protected fun invalidateOnChange(oldValue: Any?, newValue: Any?) {
        if (oldValue != newValue) invalidate()
    }

    /**
     * Passes the change up; the root acts on it.
     */
    protected open fun invalidate() {
        parent?.invalidate()
    }

    fun readJson(j: JsonObject?) {
        doReadJson(j)
        for (child in children) {
            child.readJson(JsonUtil.getObject(j, child.name))
        }
    }

    /**
     * A child that writes nothing leaves no key.
     */
    fun writeJson(j: MutableMap<String, Any>) {
        doWriteJson(j)
        for (child in children) {
            val map = LinkedHashMap<String, Any>()
            child.writeJson(map)
            if (map.isNotEmpty()) j[child.name] = JsonUtil.toObject(map)
        }
    }

    protected open fun doReadJson(j: JsonObject?) {}

    protected open fun doWriteJson(j: MutableMap<String, Any>) {}
}
