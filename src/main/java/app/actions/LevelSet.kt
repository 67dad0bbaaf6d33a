package app.actions

import app.actions.Level.LevelId

/**
 * The levels of an arena by id.
 */
class LevelSet {
    private val levels = LinkedHashMap<LevelId, Level>()

    fun add(level: Level) {
        require(level.id != LevelId.default()) { "Level id must not be the default id" }
        levels[level.id] = level
    }

    fun hasLevel(id: LevelId): Boolean = levels.containsKey(id)

    fun getLevels(): List<Level> = levels.values.toList()

    fun getLevel(id: LevelId): Level = levels[id] ?: error("Level not found, id=${id.value}")

    /**
     * The id of the level named [id]; throws when the arena has no such level.
     */
    fun getLevel(id: String): LevelId = levels.keys.firstOrNull { it.value == id } ?: error("Level not found, id=$id")
}
