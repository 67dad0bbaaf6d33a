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

        /**
         * The physics implementation in use, as the actors' physics names it.
         */
        val engine: PhysicsBackend
            get() = instance.getBackend()
    }
}

/**
 * The physics implementation in use.
 */
class PhysicsBackend {
    private val api = PhysicsApi()

    fun getApi(): PhysicsApi = api

    val world: PhysicsApi
        get() = api
}

/**
 * Creates, clears and destroys worlds and their bodies.
 */
class PhysicsApi {
    /**
     * A world: its gravity (m/s²), its simulation step (s) and its planes by id.
     */
    class World(val handle: Long, val gravity: Float, val timeStep: Float) {
        val planes = LinkedHashMap<Long, Plane>()
        val bodies = LinkedHashMap<Long, Any>()
        val ropes = LinkedHashMap<Long, Rope>()
        val joints = ArrayList<BallJoint>()
        var windX = 0f
        var windY = 0f
        var timeLeft = 0f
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
        worlds[id] = World(id, gravity, timeStep)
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
        for (bodyId in world.bodies.keys) bodyWorlds.remove(bodyId)
        world.bodies.clear()
        world.ropes.clear()
        world.joints.clear()
    }

    @Synchronized
    fun destroyWorld(worldId: Long) {
        val world = worlds.remove(worldId) ?: return
        for (planeId in world.planes.keys) planeWorlds.remove(planeId)
        for (bodyId in world.bodies.keys) bodyWorlds.remove(bodyId)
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

    // ---- Bodies: rigid plates (a kite) and ropes of point masses, moved by gravity and wind ----

    /**
     * A point mass of a rope at (x, y), with its position a step before (px, py); [invMass] 0 is
     * moved only by [setBodyPosition]. [gx], [gy] is its gravity; [drag] pulls its velocity toward
     * the wind's.
     */
    class Particle(var x: Float, var y: Float, val invMass: Float, val gx: Float, val gy: Float, val drag: Float) {
        var px = x
        var py = y
    }

    /**
     * A chain of [particles] kept [segment] times [lengthFactor] apart.
     */
    class Rope(val particles: List<Particle>, val segment: Float) {
        var lengthFactor = 1f
    }

    /**
     * A rigid plate of [mass] at (x, y) turned by [angle]: the air pushes it by [drag] times the
     * air's speed relative to it, lifts it by [lift] times that speed (y grows downward, so a
     * negative lift raises it), at its centre of pressure ([pressureX], [pressureY] in its own
     * frame), which turns it; [angularDrag] slows its spin.
     */
    class Plate(var x: Float, var y: Float, var angle: Float, val mass: Float, val drag: Float, val angularDrag: Float, val windFactor: Float, val lift: Float, val pressureX: Float, val pressureY: Float) {
        var px = x
        var py = y
        var spin = 0f
        var torque = 0f
        val inertia = mass * 100f
    }

    /**
     * Holds [particle] at the point ([ax], [ay]) of [plate]'s own frame.
     */
    class BallJoint(val plate: Plate, val ax: Float, val ay: Float, val particle: Particle)

    private val bodyWorlds = HashMap<Long, Long>()

    private fun addBody(worldId: Long, body: Any): Long {
        val id = nextId++
        requireWorld(worldId).bodies[id] = body
        bodyWorlds[id] = worldId
        return id
    }

    @Synchronized
    fun createPlate(worldId: Long, x: Float, y: Float, angle: Float, mass: Float, drag: Float, angularDrag: Float, windFactor: Float, lift: Float, pressureX: Float, pressureY: Float): Long =
        addBody(worldId, Plate(x, y, angle, mass, drag, angularDrag, windFactor, lift, pressureX, pressureY))

    /**
     * Makes a rope of [points] (x, y pairs) of [mass] in all, its points evenly [length] apart
     * along it; with [kinematicStart] its first point is moved only by [setBodyPosition]. Returns
     * the rope's id first, then its points' ids.
     */
    @Synchronized
    fun createRope(worldId: Long, points: FloatArray, length: Float, mass: Float, gx: Float, gy: Float, drag: Float, kinematicStart: Boolean): LongArray {
        val n = points.size / 2
        val particles = List(n) { i ->
            Particle(points[2 * i], points[2 * i + 1], if (i == 0 && kinematicStart) 0f else n / mass, gx, gy, drag)
        }
        val ids = LongArray(n + 1)
        ids[0] = nextId++
        requireWorld(worldId).ropes[ids[0]] = Rope(particles, length / (n - 1).coerceAtLeast(1))
        for (i in 0 until n) ids[i + 1] = addBody(worldId, particles[i])
        return ids
    }

    @Synchronized
    fun createBallJoint(plateId: Long, ax: Float, ay: Float, particleId: Long) {
        val world = requireBodyWorld(plateId)
        world.joints += BallJoint(world.bodies[plateId] as Plate, ax, ay, world.bodies[particleId] as Particle)
    }

    /**
     * Removes a body, or a rope with its points, and the joints that hold them.
     */
    @Synchronized
    fun removeBody(id: Long) {
        val worldId = bodyWorlds.remove(id)
        val world = worldId?.let { worlds[it] } ?: worlds.values.firstOrNull { id in it.ropes } ?: return
        val removed = HashSet<Any>()
        world.bodies.remove(id)?.let { removed.add(it) }
        world.ropes.remove(id)?.let { removed.addAll(it.particles) }
        world.bodies.entries.removeIf { (bodyId, body) -> (body in removed).also { if (it) bodyWorlds.remove(bodyId) } }
        world.joints.removeIf { it.plate in removed || it.particle in removed }
    }

    @Synchronized
    fun findBody(id: Long): Any? = bodyWorlds[id]?.let { worlds[it]?.bodies?.get(id) }

    @Synchronized
    fun setWind(worldId: Long, x: Float, y: Float) {
        val world = requireWorld(worldId)
        world.windX = x
        world.windY = y
    }

    /**
     * Puts a body at (x, y) with no speed.
     */
    @Synchronized
    fun setBodyPosition(id: Long, x: Float, y: Float) {
        when (val body = findBody(id)) {
            is Particle -> { body.x = x; body.y = y; body.px = x; body.py = y }
            is Plate -> { body.x = x; body.y = y; body.px = x; body.py = y }
        }
    }

    /**
     * Scales the distance the rope [ropeId] keeps between its points (0: all at its first point).
     */
    @Synchronized
    fun setJointLengthFactor(ropeId: Long, factor: Float) {
        worlds.values.firstNotNullOfOrNull { it.ropes[ropeId] }?.lengthFactor = factor
    }

    @Synchronized
    fun applyTorque(plateId: Long, torque: Float) {
        (findBody(plateId) as? Plate)?.let { it.torque += torque }
    }

    /**
     * Moves the world on by [seconds], in steps of its time step.
     */
    @Synchronized
    fun step(worldId: Long, seconds: Float) {
        val world = worlds[worldId] ?: return
        world.timeLeft += seconds
        while (world.timeLeft >= world.timeStep) {
            world.timeLeft -= world.timeStep
            stepOnce(world, world.timeStep)
        }
    }

    private fun stepOnce(world: World, dt: Float) {
        for (body in world.bodies.values) {
            if (body is Plate) {
                val ax = world.windX - (body.x - body.px) / dt
                val ay = world.windY - (body.y - body.py) / dt
                val speed = kotlin.math.sqrt(ax * ax + ay * ay)
                val fx = ax * body.drag * body.windFactor
                val fy = ay * body.drag * body.windFactor + body.lift * speed
                val c = kotlin.math.cos(body.angle)
                val s = kotlin.math.sin(body.angle)
                body.torque += (body.pressureX * c - body.pressureY * s) * fy - (body.pressureX * s + body.pressureY * c) * fx
                body.spin = (body.spin + body.torque / body.inertia * dt) * kotlin.math.exp(-body.angularDrag * dt)
                body.angle += body.spin * dt
                body.torque = 0f
                verlet(body.x, body.y, body.px, body.py, fx / body.mass, fy / body.mass + world.gravity, dt).let { (x, y) ->
                    body.px = body.x; body.py = body.y; body.x = x; body.y = y
                }
            } else if (body is Particle && body.invMass > 0f) {
                val ax = body.gx + (world.windX - (body.x - body.px) / dt) * body.drag
                val ay = body.gy + (world.windY - (body.y - body.py) / dt) * body.drag
                verlet(body.x, body.y, body.px, body.py, ax, ay, dt).let { (x, y) ->
                    body.px = body.x; body.py = body.y; body.x = x; body.y = y
                }
            }
        }
        repeat(10) {
            for (rope in world.ropes.values) {
                val rest = rope.segment * rope.lengthFactor
                for (i in 1 until rope.particles.size) separate(rope.particles[i - 1], rope.particles[i], rest)
            }
            for (joint in world.joints) holdJoint(world, joint)
        }
    }

    private fun verlet(x: Float, y: Float, px: Float, py: Float, ax: Float, ay: Float, dt: Float): Pair<Float, Float> =
        Pair(2f * x - px + ax * dt * dt, 2f * y - py + ay * dt * dt)

    private fun separate(a: Particle, b: Particle, rest: Float) {
        val w = a.invMass + b.invMass
        if (w == 0f) return
        val dx = b.x - a.x
        val dy = b.y - a.y
        val d = kotlin.math.sqrt(dx * dx + dy * dy)
        if (d == 0f) return
        val k = (d - rest) / d / w
        a.x += dx * k * a.invMass
        a.y += dy * k * a.invMass
        b.x -= dx * k * b.invMass
        b.y -= dy * k * b.invMass
    }

    /**
     * Brings the joint's point of the plate and its particle together; a plate on a rope from a
     * fixed point stays within the rope's length of it (the rope does not stretch).
     */
    private fun holdJoint(world: World, joint: BallJoint) {
        val plate = joint.plate
        val c = kotlin.math.cos(plate.angle)
        val s = kotlin.math.sin(plate.angle)
        val ax = plate.x + joint.ax * c - joint.ay * s
        val ay = plate.y + joint.ax * s + joint.ay * c
        val rope = world.ropes.values.firstOrNull { joint.particle in it.particles }
        val anchor = rope?.particles?.first()
        if (rope != null && anchor != null && anchor.invMass == 0f && anchor !== joint.particle) {
            val max = rope.segment * rope.lengthFactor * (rope.particles.size - 1)
            val dx = ax - anchor.x
            val dy = ay - anchor.y
            val d = kotlin.math.sqrt(dx * dx + dy * dy)
            if (d > max && d > 0f) {
                plate.x -= dx * (d - max) / d
                plate.y -= dy * (d - max) / d
            }
        }
        val p = joint.particle
        val wp = p.invMass
        val wk = 1f / plate.mass
        val dx = p.x - (plate.x + joint.ax * c - joint.ay * s)
        val dy = p.y - (plate.y + joint.ax * s + joint.ay * c)
        p.x -= dx * wp / (wp + wk)
        p.y -= dy * wp / (wp + wk)
        plate.x += dx * wk / (wp + wk)
        plate.y += dy * wk / (wp + wk)
    }

    private fun requireBodyWorld(bodyId: Long): World = requireWorld(checkNotNull(bodyWorlds[bodyId]) { "Body not found, id=$bodyId" })

    private fun requireWorld(worldId: Long): World = checkNotNull(worlds[worldId]) { "World not found, id=$worldId" }
}
