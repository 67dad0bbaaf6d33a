package street

import app.landscape.tasks.AbstractLandscapeTask
import rs.core.task.Task
import rs.lib.mp.spine.SpineObject
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The life of a town's streets, a landscape part. Its preload loads the street people; it starts
 * when it attaches after that: [doStart] makes its layers (the street layer with the people, the
 * path layer with the open area's points, then those a subclass adds) and lays out its streets
 * with [initLayout]. People come and go through its gates; its customer takes seats.
 */
abstract class StreetLife(name: String?) : AbstractLandscapeTask(name) {
    val info: LandscapeInfo
        get() = landscape.requireInfo()

    /**
     * Makes the street people's pictures once the preload is done.
     */
    var host: ActorsPreloadTask.Host? = null

    /**
     * The depth of the ground the people stand on.
     */
    var groundLevel = 0f

    var started = false
        private set

    /**
     * Holds the layers, in the landscape's view.
     */
    val rootLayer = StreetLayer(this)

    lateinit var streetLayer: StreetLayer
        private set

    lateinit var pathLayer: PathLayer
        private set

    /**
     * The layers in the order added: the street layer, the path layer, then a subclass's, such
     * as its seat groups.
     */
    val seats = ArrayList<StreetLayer>()

    /**
     * The layout's streets and crossings, by index.
     */
    var slots: Array<StreetPart> = emptyArray()
        private set

    var spots: Array<GateSpot> = emptyArray()
        private set

    val gatesIn = ArrayList<HouseGate>()
    val gatesOut = ArrayList<HouseGate>()

    private val pictures = ArrayList<SpineObject>()
    private val world = StreetWorld(this)
    private var customer: StreetActor? = null

    fun getUnitScale(): Float = getVectorScale()

    /**
     * The part the street life is in.
     */
    fun findHost(): AbstractLandscapeTask = checkNotNull(parent) { "Street life is in no part" }

    fun getWorld(): StreetWorld = world

    fun addLayer(layer: StreetLayer) {
        if (layer in seats) return
        seats.add(layer)
        rootLayer.addChild(layer)
    }

    fun addGateIn(gate: HouseGate) {
        gatesIn.add(gate)
    }

    fun addGateOut(gate: HouseGate) {
        gatesOut.add(gate)
    }

    /**
     * The actor the street life serves, set by [setCustomer], which configures the street life
     * again for him.
     */
    fun getActor(): StreetActor? = customer

    fun setCustomer(actor: StreetActor?) {
        customer = actor
        doConfigure()
    }

    /**
     * The place named [name]: a gate's, or a point of the path layer ("area1"...); null if none.
     */
    fun getStreetLocation(name: String): StreetLocation? =
        (gatesIn + gatesOut).lastOrNull { it.name == name }?.location ?: pathLayer.getLocation(name)

    /**
     * Gives the street people's pictures loaded by the preload, the first ones new people take.
     */
    fun attachActors(actors: List<SpineObject>) {
        pictures.addAll(actors)
    }

    /**
     * A picture for a new person: one loaded by the preload, else a new one from [host].
     */
    fun takeActorPicture(): SpineObject = pictures.removeFirstOrNull() ?: checkNotNull(host) { "Street people not loaded" }.createPicture()

    /**
     * Lays out [parts] as the slots, and puts each gate spot at its street's end.
     */
    fun initLayout(parts: Array<StreetPart>, gateSpots: Array<GateSpot>) {
        slots = parts
        spots = gateSpots
        for (spot in gateSpots) {
            val street = parts[spot.streetIndex] as Street
            spot.location = StreetLocation().also {
                it.street = street
                it.x = if (spot.side == 0) street.x1 else street.x2
                it.z = street.getZ()
            }
        }
    }

    protected abstract fun createStreetLayer(): StreetLayer

    protected abstract fun createPathLayer(): PathLayer

    protected abstract fun createPreloadTask(): Task

    /**
     * A debug key; true when taken.
     */
    protected open fun handleKey(key: String): Boolean = false

    protected open fun doStart() {
        rootLayer.name = name
        landscape.view.viewPart.getContainer().addChild(rootLayer)
        streetLayer = createStreetLayer()
        addLayer(streetLayer)
        pathLayer = createPathLayer()
        addLayer(pathLayer)
    }

    protected open fun doConfigure() {}

    override fun doCreatePreloadTask(): Task = createPreloadTask()

    override fun doAttach() {
        if (started) return
        started = true
        doStart()
        doConfigure()
    }

    override fun onKeyPressed(key: String): Boolean = started && handleKey(key)

    override fun doDispose() {
        rootLayer.parent?.removeChild(rootLayer)
    }
}
