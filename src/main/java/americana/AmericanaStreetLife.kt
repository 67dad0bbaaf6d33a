/*
 * Sets up a town street scene from fixed geometry: the init block builds the street parts and gate
 * spots, and doStart hands them to initLayout once the actors and host have been taken from the
 * preload task. After layout, slots are read by index: 0 and 3 as CarStreet, 1 and 4 as Street.
 * These match the positions of those types in streetParts. Upper- and lower-town doors become
 * gates on those streets, and a cafe layer is added. createPreloadTask must run before doStart,
 * which requires the task and then drops it. The keys q, w and e spawn a seated customer, spawn a
 * walker, or unlock the actor.
 */
package americana

import americanaland.AmericanaLandscape
import cafe.Cafe
import cafe.CafeChair
import cafe.CafeTable
import car.CarStreet
import landscape.PathPoint
import people.WalkScript
import rs.core.log
import rs.core.severe
import rs.core.task.Task
import script.Script
import seating.SeatGroup
import street.ActorsPreloadTask
import street.CarStop
import street.Crossing
import street.GateSpot
import street.HouseGate
import street.PathLayer
import street.Street
import street.StreetActor
import street.StreetLayer
import street.StreetLife
import street.StreetLocation
import street.StreetPart

class AmericanaStreetLife(name: String?) : StreetLife(name) {

    
    /**
     * Set by createPreloadTask and cleared by doStart once its actors are taken, so doDispose
     * cancels it only if the scene is disposed before starting.
     */
    private var actorsPreloadTask: ActorsPreloadTask? = null

    /**
     * Order is load-bearing: placeHouses, createCafe, walkToArea and doStart cast slots 0 and 3 to
     * CarStreet and slots 1 and 4 to Street, so reordering these entries makes those casts throw.
     */
    var streetParts: Array<StreetPart>

    /**
     * Ten spots: first values 0 to 4 paired first with 0, then with 1.
     */
    private val gateSpots: Array<GateSpot>

    init {
        val spots0 = arrayOf(CarStop(1, 831f, 831f), CarStop(2, 800f, 800f))
        val leftStreet0 = CarStreet(-300f, 1500f, 831f, 810f, spots0)
        val area0 = Street(-300f, 1500f, 852f, 860f)
        val coast0 = Street(-300f, 1500f, 975f)
        val spots2 = arrayOf(CarStop(1, 1050f, 1050f), CarStop(2, 1000f, 1000f))
        val leftStreet1 = CarStreet(-300f, 1500f, 1000f, 1070f, spots2)
        val area1 = Street(-300f, 1500f, 1085f, 1095f)
        // Both crossings end at 1095 and 860, the last values given to area1 and area0.
        val leftGate0 = Crossing(403f, 403f, 25f, 30f, 1095f, 860f)
        val rightGate0 = Crossing(790f, 790f, 25f, 30f, 1095f, 860f)
        streetParts = arrayOf(leftStreet0, area0, coast0, leftStreet1, area1, leftGate0, rightGate0)
        gateSpots = arrayOf(GateSpot(0, 0), GateSpot(1, 0), GateSpot(2, 0), GateSpot(3, 0), GateSpot(4, 0), GateSpot(0, 1), GateSpot(1, 1), GateSpot(2, 1), GateSpot(3, 1), GateSpot(4, 1))
    }

    /**
     * Builds two tables with two chairs each on the slot 1 street, multiplying every coordinate by
     * the unit scale; with a scale of 1 the first chair sits at 626, 890.
     */
    private fun createCafe(): Cafe {
        val spotId = 1
        val s = getUnitScale()
        val areaWindow = slots[spotId] as Street
        val cafe = Cafe(this)
        this.addLayer(cafe)

        val cafeTable1 = CafeTable("cafeTable1")
        cafe.addTable(cafeTable1)

        // All four chairs share these two y values and differ only in x; each table gets one chair
        // with last argument 2 and one with 1.
        var y = 890 * s
        var y2 = 1117 * s
        var item = CafeChair("cafeChair1", areaWindow, 626 * s, y, 620 * s, y2, 2)
        item.cafe = cafe
        item.table = cafeTable1
        cafe.addChair(item)

        item = CafeChair("cafeChair2", areaWindow, 654 * s, y, 660 * s, y2, 1)
        item.cafe = cafe
        item.table = cafeTable1
        cafe.addChair(item)

        val cafeTable2 = CafeTable("cafeTable2")
        cafe.addTable(cafeTable2)

        item = CafeChair("cafeChair3", areaWindow, 724 * s, y, 715 * s, y2, 2)
        item.cafe = cafe
        item.table = cafeTable2
        cafe.addChair(item)

        item = CafeChair("cafeChair4", areaWindow, 753 * s, y, 760 * s, y2, 1)
        item.cafe = cafe
        item.table = cafeTable2
        cafe.addChair(item)

        return cafe
    }

    /**
     * Turns eight upper-town doors into gates on slot 0 and four lower-town doors into gates on
     * slot 3, registering each gate both in and out. It then reads the landscape, so it must run
     * after the host is set in doStart.
     */
    private fun placeHouses() {
        val myTownGate = 1
        val streetWindow = slots[myTownGate] as Street

        val landscape = findHost().landscape as AmericanaLandscape
        val townTopStreet = slots[0] as CarStreet
        val houses = arrayOf(
            HouseGate(this, landscape.getUpperTown().house0.mainPart.getDoor(), "house0", streetWindow, townTopStreet),
            HouseGate(this, landscape.getUpperTown().house1.building.getDoor(), "house1", streetWindow, townTopStreet),
            HouseGate(this, landscape.getUpperTown().house2.getBuilding().getDoor(), "house2", streetWindow, townTopStreet),
            HouseGate(this, landscape.getUpperTown().shop.building.getEntrance(), "shop", streetWindow, townTopStreet),
            HouseGate(this, landscape.getUpperTown().cafe.building.getDoor(), "cafe", streetWindow, townTopStreet),
            HouseGate(this, landscape.getUpperTown().house3.getBuilding().getDoor(), "house3", streetWindow, townTopStreet),
            HouseGate(this, landscape.getUpperTown().house4.building.getDoor(), "house4", streetWindow, townTopStreet),
            HouseGate(this, landscape.getUpperTown().house5.mainPart.getDoor(), "house5", streetWindow, townTopStreet),
        )
        // checkNotNull throws IllegalStateException if the car street has no stops; only the first
        // stop receives the gates.
        val topGateSpot = checkNotNull(townTopStreet.getStops())
        topGateSpot[0].gates = houses
        val n = houses.size
        for (i in 0 until n) {
            val house = houses[i]
            addGateIn(house)
            addGateOut(houses[i])
        }
        val cafe = createCafe()
        addLayer(cafe)

        val streetWindow2 = slots[4] as Street
        val townBottomStreet = slots[3] as CarStreet
        val houses2 = arrayOf(
            HouseGate(this, landscape.getLowerTown().church.getDoor(), "church", streetWindow2, townBottomStreet),
            HouseGate(this, landscape.getLowerTown().townHall.getDoor(), "townHall.door1", streetWindow2, townBottomStreet),
            HouseGate(this, landscape.getLowerTown().townHall.getSecondDoor(), "townHall.door2", streetWindow2, townBottomStreet),
            HouseGate(this, landscape.getLowerTown().house2.getDoor(), "house2", streetWindow2, townBottomStreet),
        )
        var m = houses2.size
        for (i in 0 until m) {
            addGateIn(houses2[i])
            addGateOut(houses2[i])
        }

        checkNotNull(townBottomStreet.getStops())[0].gates = houses2
    }

    /**
     * The customer is registered before a seat is searched for, so when seat group 2 is full the
     * customer stays set and only an error is logged.
     */
    private fun seatCustomer() {
        val model = this.getWorld()
        val customer = model.createMan(6)
        customer.setSpeedFactor(0.1f)
        this.setCustomer(customer)

        val bunch = this.seats[2] as SeatGroup
        val seat = bunch.findFreeSeat(customer)
        if (seat == null) {
            severe("All seats are busy")
            return
        }
        bunch.takeSeat(seat)
    }

    /**
     * Starts a walk from x = 1000 on the slot 1 street, at that street's own z, to the location
     * named "area5".
     */
    private fun walkToArea() {
        val model = this.getWorld()
        val customer = model.createMan(6)
        customer.setSpeedFactor(0.1f)
        val areaWindow = slots[1] as Street
        val landRequest = StreetLocation()
        landRequest.street = areaWindow
        landRequest.x = 1000f
        landRequest.z = areaWindow.getZ()
        // The cast throws if no location has that name.
        val loc = this.getStreetLocation("area5") as StreetLocation
        val coords = model.findPath(landRequest, loc)
        val walk: Script = WalkScript(customer, coords)
        // completeWalk is empty, so the walk's end has no effect here.
        walk.onFinishSignal.add { s: Script -> completeWalk(s) }
        customer.runScript(walk)
    }

    /**
     * A no-op when there is no actor.
     */
    private fun releaseSeatLock() {
        this.getActor()?.let {
            it.setLocked(false)
        }
    }

    override fun createStreetLayer(): StreetLayer {
        val result = StreetLayer(this)
        result.setHandler(StreetLayerHandler(this))
        return result
    }

    override fun createPathLayer(): PathLayer {
        val result = PathLayer(this)
        val s = PathPoint
        // Only the first point gives an explicit y (300); the rest give x and z only.
        val points = arrayOf(s.xyz(840f, 300f, 1034f), s.xz(940f, 1146f), s.xz(615f, 1127f), s.xz(684f, 1047f), s.xz(890f, 1105f))
        result.setPoints(points)
        return result
    }

    
    /**
     * The task is kept so doStart can take its actors and host, and so doDispose can cancel it if
     * it is still running.
     */
    override fun createPreloadTask(): Task {
        val h = ActorsPreloadTask(info, "assets://landscape/share/town/town_actors", 1.7916666f)
        actorsPreloadTask = h
        return h
    }

    /**
     * Cancels a running preload before clearing; the root layer is cleared only after a start, and
     * the superclass cleanup runs last.
     */
    override fun doDispose() {
        log("AmericanaStreeetLife.doDispose()")
        val tmp = actorsPreloadTask
        if (tmp != null) {
            log("classicTownActorsPreloadTask.isRunning()=${tmp.isRunning()}")
            if (tmp.isRunning()) {
                tmp.cancel()
            }
            actorsPreloadTask = null
        }

        if (started) {
            rootLayer.clear()
        }

        super.doDispose()
    }

    /**
     * Returns true only for q, w and e, leaving every other key unhandled.
     */
    override fun handleKey(key: String): Boolean {
        if (key == "q") {
            onKeyQ()
            return true
        }
        if (key == "w") {
            onKeyW()
            return true
        }
        if (key == "e") {
            releaseSeatLock()
            return true
        }
        return false
    }
    
    /**
     * Order matters: the actors and host must be attached before placeHouses reads the landscape,
     * and layout must be built before slots are cast.
     */
    override fun doStart() {
        super.doStart()
        log("AmericanaStreetLife.doStart()")
        // Throws IllegalStateException if createPreloadTask did not run or doStart is called
        // twice, since the reference is cleared below.
        val h = checkNotNull(actorsPreloadTask)
        this.attachActors(h.getActors())
        this.host = h.getHost()
        // Clearing here keeps doDispose from cancelling a task whose actors are already in use.
        actorsPreloadTask = null

        initLayout(streetParts, gateSpots)

        val areaWindow = slots[1] as Street
        // The ground level is taken from the slot 1 street before houses are placed.
        this.groundLevel = areaWindow.level
        placeHouses()
        
    }

    override fun doConfigure() {
        super.doConfigure()
        val streetActor = getActor()
        // Skipped when no actor exists yet.
        if (streetActor != null) {
            // Both weights get the same value
            val weights = streetActor.weights
            weights[StreetActor.WEIGHT_LEFT] = 0.5f
            weights[StreetActor.WEIGHT_RIGHT] = 0.5f
        }
    }

    companion object {

        /**
         * Finish callback for walkToArea; intentionally empty.
         */
        private fun completeWalk(walk: Script) {}
    }

    private fun onKeyQ() {
        seatCustomer()
    }

    private fun onKeyW() {
        walkToArea()
    }
}
