package physics

/**
 * The physics of landscapes: worlds with gravity in which planes (the ground) stand. A world and a
 * plane are known by ids; 0 is never an id.
 */
class PhysicsManager private constructor() {
    private val backend = PhysicsBackend()

    fun getBackend(): PhysicsBackend = backend

    companion object {
        val instance = PhysicsManager()
    }
}

/**
 * The physics implementation in use.
 */
class PhysicsBackend {
    private val api = PhysicsApi()

    fun getApi(): PhysicsApi = api
}

/**
 * Creates, clears and destroys worlds and their bodies.
 */
class PhysicsApi {
    /**
     * A world: its gravity (m/s²), its simulation step (s) and its planes by id.
     */
    class World(val gravity: Float, val timeStep: Float) {
        val planes = LinkedHashMap<Long, Plane>()
    }

    /**
     * A plane through the point (x, y, z), facing up; [friction] once it has a shape, else NaN.
     */
    class Plane(val x: Float, val y: Float, val z: Float) {
        var friction = Float.NaN
    }

    private val worlds = HashMap<Long, World>()
    private val planeWorlds = HashMap<Long, Long>()
    private var nextId = 1L

    @Synchronized
    fun createWorld(gravity: Float, timeStep: Float): Long {
        val id = nextId++
        worlds[id] = World(gravity, timeStep)
        return id
    }

    @Synchronized
    fun findWorld(worldId: Long): World? = worlds[worldId]

    /**
     * Removes every body of the world and keeps the world.
     */
    @Synchronized
    fun clearWorld(worldId: Long) {
        val world = requireWorld(worldId)
        for (planeId in world.planes.keys) planeWorlds.remove(planeId)
        world.planes.clear()
    }

    @Synchronized
    fun destroyWorld(worldId: Long) {
        val world = worlds.remove(worldId) ?: return
        for (planeId in world.planes.keys) planeWorlds.remove(planeId)
    }

    @Synchronized
    fun createPlane(worldId: Long, x: Float, y: Float, z: Float): Long {
        val world = requireWorld(worldId)
        val id = nextId++
        world.planes[id] = Plane(x, y, z)
        planeWorlds[id] = worldId
        return id
    }

    /**
     * Makes the plane solid, with the given friction.
     */
    @Synchronized
    fun addPlaneShape(planeId: Long, friction: Float) {
        val worldId = checkNotNull(planeWorlds[planeId]) { "Plane not found, id=$planeId" }
        checkNotNull(requireWorld(worldId).planes[planeId]).friction = friction
    }

    private fun requireWorld(worldId: Long): World = checkNotNull(worlds[worldId]) { "World not found, id=$worldId" }
}
