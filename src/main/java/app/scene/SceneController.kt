/*
 * Maps a scene id, and for a few ids an actor id, to a concrete piece of village behaviour on the
 * actors held by a VillageArena. startScene is the entry point: each known id builds a script or
 * activity, attaches it to one or more actors and returns true, while any other id, including
 * null, returns false. Every accessor forwards to the arena on each call, so branches always act
 * on whatever object the arena currently returns. Most branches defer their work into whenReady
 * callbacks, nesting them when several actors must be ready before any is cleared and scripted.
 * Two-actor interactions share one order: clear both actors, build the interaction, register it on
 * the lead actor, then run one role script per participant.
 */
package app.scene

import village.bird.Bird as BirdActor
import bird.BirdRunScript
import bug.BugActor
import bug.BugScript
import village.bunny.Bunny as BunnyActor
import bunny.BunnyScript
import cat.CatBoots
import cat.CatRoof
import village.cat.CatUnderSnowScene as CatUnderSnowScript
import village.cat.CatWanderScript
import cat.TestCatScript
import cow.CowFigureSkateScript
import cow.CowScript
import cow.TestCowScript
import app.actors.FarWalkAction
import creature.GaitScript
import village.Pose
import app.dog.DigSiteScript
import app.dog.DogScript
import app.dog.UnderSnowScript as DogUnderSnowScript
import dog.TestDogScript
import app.actors.SkyFlightScript as DragonScript
import dragonfly.DragonflyActor
import dragonfly.DragonflyScript
import app.Directions as Direction
import village.grandma.GiftUnwrapScript
import village.grandma.GrandmaIceSkatingScript as GrandmaFigureSkate
import village.grandma.GrandmaWanderScript
import village.grandma.GrandmaYogaScript
import village.grandma.GrandmaBenchScript as MonaScript
import village.grandma.SkiGrandmaScript
import village.grandma.TestGrandmaScript
import grandpa.GoldenFishAction
import grandpa.GrandpaAppleTreeScene
import grandpa.GrandpaArtist
import grandpa.GrandpaWoodcutter as GrandpaAxe
import grandpa.GrandpaBenchScene
import grandpa.GrandpaCoffeeScene as GrandpaCup
import grandpa.GrandpaDuck
import grandpa.SkatingScene as GrandpaFigureSkate
import grandpa.GrandpaFishingScene
import grandpa.GrandpaKite
import grandpa.GrandpaMushrooms
import grandpa.GrandpaPigChase
import grandpa.GrandpaPullups
import grandpa.GrandpaScript
import grandpa.GrandpaMowScene as GrandpaScythe
import grandpa.SledRideActivity as GrandpaSledRideScript
import grandpa.GrandpaSnowmanScene
import grandpa.GrandpaSpade
import grandpa.GrandpaSunbathe
import grandpa.GrandpaSwimming
import grandpa.GrandpaShaman as GrandpaTamburin
import grandpa.GrandpaTurns
import grandpa.GrandpaWell
import grandpa.GrandpaWorkoutScene
import grandpa.findGift
import grandpa.GrandpaSki as SkiGrandpaScript
import grandpa.SledPullScene
import grandpa.GrandpaTestScene as TestGrandpaScript
import app.village.moroz.Gift
import app.village.moroz.MorozRideThrough as MorozScript
import app.village.moroz.SantaFlight as SantaScript
import horse.HorseCartScript
import horse.HorseScript
import horse.TestHorseScript
import human.HumanRoleScript
import butterfly.Butterfly as FireflyActor
import insect.FireflyScript
import app.pets.scenes.DogStickPlayScene
import interaction.GrandmaCatPlayInteraction
import interaction.PairFigureSkateInteraction
import interaction.PattyCakeInteraction
import app.pets.scenes.PhotoScene
import interaction.SausageInteraction
import interaction.SnowAngelsInteraction
import interaction.SnowballInteraction
import interaction.SugarInteraction
import app.pets.scenes.Swings
import kotlin.random.Random
import landscape.LandscapePlace
import mouse.MouseActor
import mouse.MouseScript
import human.HumanRoleScript as AnimalRoleScript
import move.WalkToScript
import village.bunny.placeRandomly
import app.pig.scene.PigRocketLaunchScript
import pig.TestPigScript
import rs.core.MpLogger
import rs.core.p
import stork.StorkBabyScript
import stork.StorkPartnerScript
import stork.StorkScript
import village.tractor.TrailerScript as TractorScript
import ufo.UfoAlienScript
import ufo.UfoFlightScript
import random.RandomUtil as Randoms
import chance.WeightedRandom
import app.actors.SkyFlightScript as BabaYagaScript
import app.actors.SkyFlightScript as WitchScript
import app.actions.ScriptArenaActor as ActorScript
import app.actions.ArenaActor
import app.actions.ArenaLocations as Location
import village.VillageArena

/**
 * Holds no state besides the arena reference, so two controllers over the same arena drive the
 * same actors and can override each other's scripts.
 */
class SceneController(private val arena: VillageArena) {
    // --- actors ---

    fun getBirdFactory() = arena.getBirdFactory()

    /**
     * Like the other factory getters, this is re-read from the arena on every call, and each
     * spawning branch creates a fresh actor from it.
     */
    fun getBugFactory() = arena.getBugFactory()

    fun getBunnyFactory() = arena.getBunnyFactory()

    fun getInsectFactory() = arena.getInsectFactory()

    fun getCat() = arena.getCat()

    fun getCatFightActor() = arena.getCatFightActor()

    /**
     * Container that freshly created actors (dragonflies, insects, bugs, bunnies, mice and birds)
     * are added to before their scripts start; without addChild they would run scripts while not
     * being part of the scene.
     */
    val stage
        get() = arena.getContainer()

    /**
     * The cow is a single shared actor, so every cow branch first clears or resets it before
     * giving it a new script.
     */
    fun getCow() = arena.getCow()

    fun getDog() = arena.getDog()

    fun getDragon() = arena.getDragon()

    fun getDragonflyFactory() = arena.getDragonflyFactory()

    /**
     * Gift holder that throwGiftContainer empties and refills and that playGrandmaIntro searches
     * by owner name, so the two must run in that order.
     */
    val giftContainer
        get() = arena.getGiftContainer()

    fun getGrandma() = arena.getGrandma()

    fun getGrandpa() = arena.getGrandpa()

    fun getHorse() = arena.getHorse()

    fun getLandscapeView() = arena.getLandscapeView()

    /**
     * Source of the place ids used for spawning: the pasture for cow and horse, the bunny places,
     * and the ufo landing spots for cow and pets.
     */
    val landscapePlaces
        get() = arena.getLandscapePlaces()

    fun getMouseFactory() = arena.getMouseFactory()

    val moroz
        get() = arena.getMoroz()

    /**
     * The route's first point is where grandpa is set down in the ufo_grandpa scene.
     */
    fun getRoute() = arena.getRoute()

    fun getPig() = arena.getPig()

    fun getSanta() = arena.getSanta()

    fun getStork() = arena.getStork()

    /**
     * Besides driving its own scene, the tractor's readiness gates the rocket and pig_ski scenes
     * before the pig is touched.
     */
    val tractor
        get() = arena.getTractor()

    /**
     * Its equipment's readiness gates both the pullups scene and the swings interaction.
     */
    val playground
        get() = arena.getPlayground()

    fun getUfo() = arena.getUfo()

    fun getWitch() = arena.getWitch()

    fun getBabaYaga() = arena.getBabaYaga()

    /**
     * Builds grandma's gift-unwrapping intro. throwGiftContainer must run first: it puts a fresh
     * gift into the container, and checkNotNull then requires findGift("grandma") to return it,
     * throwing IllegalStateException when no gift is found. The unwrap action is bound to that
     * gift, wrapped as a human role, added to a wander script and handed to placeAndRun, which
     * waits for readiness before positioning grandma and playing it.
     */
    private fun playGrandmaIntro() {
        throwGiftContainer(getGrandma())
        val actor = getGrandma()
        val script = GrandmaWanderScript()
        // The gift lookup happens synchronously here, before the gift's own whenReady has made it
        // visible, so it depends only on the gift already being added to the container.
        val gift = checkNotNull(giftContainer.findGift("grandma"))
        script.setActor(getGrandma())
        // Wrapping the unwrap action in HumanRoleScript lets the wander script treat it as one of
        // its role steps.
        script.add(
            HumanRoleScript(GiftUnwrapScript.GrandmaGiftAction(getGrandma(), gift))
        )
        // Unlike most scene branches, grandma is not cleared first; placeAndRun only resets and
        // repositions her.
        placeAndRun(actor, script)
    }

    /**
     * Play the activity.
     */
    fun startScene(actorId: String?, sceneId: String?): Boolean {
        // The Boolean only reports whether sceneId is recognized. Branches that defer work with
        // whenReady return true before anything has run, and branches that switch on actorId (ski,
        // human_skin, figure_skate) still return true when actorId is neither "grandpa" nor
        // "grandma", in which case nothing happens.
        return when (sceneId) {
            "dog" -> {
                // The dog branch clears and restarts the dog's default life immediately, without
                // waiting for readiness as the other dog branches do.
                getDog().clear()
                getDog().startDogLife()
                true
            }

            "ski" -> {
                // actorId chooses which elder skis; each builds their own outer script around a
                // ski sub-script.
                if (actorId == "grandpa") {
                    getGrandpa().whenReady {
                        getGrandpa().clear()
                        val grandpa = getGrandpa()
                        val script = GrandpaScript()
                        val skiScript = SkiGrandpaScript()
                        // Only the ski sub-script gets priority 1u; the outer GrandpaScript keeps
                        // its default.
                        skiScript.setPriority(1u)
                        script.add(skiScript)
                        grandpa.runScript(script)
                    }
                } else if (actorId == "grandma") {
                    getGrandma().whenReady {
                        getGrandma().clear()
                        val grandma = getGrandma()
                        val script = GrandmaWanderScript()
                        val skiScript = SkiGrandmaScript()
                        // Mirrors the grandpa branch, with GrandmaWanderScript as the outer
                        // script.
                        skiScript.setPriority(1u)
                        script.add(skiScript)
                        grandma.runScript(script)
                    }
                }
                true
            }

            "book" -> {
                // The bench-scene ids pass distinct constructor arguments: bench 0, guitar 1,
                // balalayka 2, book 3, each with priority 1u.
                val nameScript = GrandpaBenchScene(3)
                nameScript.setPriority(1u)
                getGrandpa().runActivity(nameScript)
                true
            }

            "cart" -> {
                // Waits for grandpa and then the horse, clearing each inside its own callback.
                // Grandpa gets no script until the cart finishes, so he stays idle while the horse
                // runs.
                getGrandpa().whenReady {
                    getGrandpa().clear()
                    getHorse().whenReady { _ ->
                        getHorse().clear()
                        val horse = getHorse()
                        val script = HorseScript()
                        val cartScript = HorseCartScript()
                        cartScript.setActor(getHorse())
                        // setHarnessed is applied to the cart script before it is scheduled, so
                        // the horse starts the cart already harnessed.
                        cartScript.setHarnessed()
                        cartScript.setPriority(1u)
                        // The finish callback runs after the cart script completes and only then
                        // starts grandpa's leaving script, so his exit is ordered after the cart
                        // ride.
                        script.addWithFinish(cartScript) {
                            val grandpa = getGrandpa()
                            val grandpaScript = GrandpaScript()
                            grandpaScript.setLeaving()
                            grandpa.runScript(grandpaScript)
                        }
                        horse.runScript(script)
                    }
                }
                true
            }

            "bone" -> {
                // Puts the dog near its home to dig. Direction is 1 or 2 with equal chance, and
                // worldX is the home centre minus Direction.sign(direction) * 40, placing the dog
                // 40 units behind the centre relative to its facing. If sign gives 1 and the
                // centre is at 500, worldX becomes 460.
                getDog().whenReady {
                    getDog().clear()
                    // reset runs before location and position are set so it cannot overwrite them.
                    getDog().reset()
                    getDog().setLocation(LandscapePlace.Ids.ABOVE_ROAD)
                    getDog().direction = if (Random.nextBoolean()) 1 else 2
                    getDog().worldX = getDog().getHome().getCenterX() - Direction.sign(getDog().direction) * 40f
                    val dogScript = DogScript()
                    val digScript = DigSiteScript()
                    // One of four item names is chosen uniformly for the dig site to reveal.
                    digScript.setItem(Randoms.pick(arrayOf("bone", "dinoSkull", "helmet", "chest")))
                    dogScript.add(digScript)
                    getDog().runScript(dogScript)
                }
                true
            }

            "test_dog" -> {
                getDog().whenReady {
                    getDog().clear()
                    getDog().runScript(TestDogScript())
                }
                true
            }

            "balalayka" -> {
                val nameScript = GrandpaBenchScene(2)
                nameScript.setPriority(1u)
                getGrandpa().runActivity(nameScript)
                true
            }

            "cow" -> {
                // Turns off the cow's autonomy, places her randomly on the pasture, forces
                // direction 2 and sends her running ahead. The walk target is worldX +
                // Direction.sign(2) * a random 200..400; with the cow at 100, sign 1 and a roll of
                // 300 the target is 400.
                getCow().whenReady { _ ->
                    getCow().clear()
                    // Autonomy is turned off before repositioning so nothing self-driven moves the
                    // cow while she is placed and scripted.
                    getCow().setAutonomous(false)
                    getCow().resetView()
                    getCow().setLocation(landscapePlaces.getPasturePlace().getId())
                    getCow().placeRandomly()
                    getCow().direction = 2
                    val cow = getCow()
                    val script = CowScript()
                    val walkScript = WalkToScript(
                        getCow().worldX + Direction.sign(getCow().direction) * Randoms.range(200f, 400f)
                    )
                    // setRunning(true) is applied before addMove, so the single move step is
                    // scheduled as a run.
                    walkScript.setRunning(true)
                    script.addMove(walkScript)
                    cow.runScript(script)
                }
                true
            }

            "horse" -> {
                // Same as the cow branch, except the horse's direction is left as it is, so the
                // run target lies on whichever side it currently faces.
                getHorse().whenReady { _ ->
                    getHorse().clear()
                    getHorse().setLocation(landscapePlaces.getPasturePlace().getId())
                    getHorse().setAutonomous(false)
                    getHorse().placeRandomly()
                    val horse = getHorse()
                    val script = HorseScript()
                    val walkScript = WalkToScript(
                        getHorse().worldX + Direction.sign(getHorse().direction) * Randoms.range(200f, 400f)
                    )
                    walkScript.setRunning(true)
                    script.addMove(walkScript)
                    horse.runScript(script)
                }
                true
            }

            "milk" -> {
                // Milking is delegated entirely to grandma, with no readiness wait or clear here.
                getGrandma().startMilking()
                true
            }

            "bucket" -> {
                // Like the other plain activity ids (duck, kite, cup, turns, scythe, axe, swim,
                // pig_chase), the activity is passed to runActivity with its default priority.
                getGrandpa().runActivity(GrandpaWell())
                true
            }

            "cat" -> {
                getCat().clear()
                getCat().startCatLife()
                true
            }

            "horse_run" -> {
                // Here the horse is cleared before the readiness wait rather than inside it.
                getHorse().clear()
                getHorse().whenReady {
                    // The weighted pick is built from one entry, ROAD with weight 0.5f.
                    getHorse().setLocation(WeightedRandom(arrayOf(0.5f to LandscapePlace.Ids.ROAD)).next())
                    getHorse().placeRandomly()
                    val horse = getHorse()
                    val script = HorseScript()
                    // One of three gait names is chosen uniformly and GaitScript is the horse
                    // script's only step.
                    val gait = Randoms.pick(arrayOf("run", "grot", "canter"))
                    script.add(GaitScript(gait))
                    horse.runScript(script)
                }
                true
            }

            "crow" -> {
                // pickNext draws from the two corvid names; launchBird does the spawning.
                val names = arrayOf("crow", "magpie")
                launchBird(Randoms.pickNext(names))
                true
            }

            "dragon" -> {
                // The animation set is chosen before waiting for readiness; gorynych sets its own
                // set inside the callback instead. Both run the same flight script.
                getDragon().setAnimationSet("dragon")
                getDragon().whenReady {
                    getDragon().runScript(DragonScript())
                }
                true
            }

            "dragonfly" -> {
                // Creates a new dragonfly on every call with no readiness wait; repeated requests
                // add more dragonflies to the stage.
                val live = DragonflyActor(getDragonflyFactory())
                stage.addChild(live)
                live.playScript(DragonflyScript())
                true
            }

            "duck" -> {
                getGrandpa().runActivity(GrandpaDuck())
                true
            }

            "stork" -> {
                // The nest's readiness gates all stork behaviour; once ready, the nest starts and
                // the stork and its partner each get a script bound to the same stork object.
                getStork().getNest().whenReady {
                    getStork().getNest().start()
                    getStork().getStorkBird().playScript(StorkScript(getStork()))
                    getStork().getPartnerBird().playScript(StorkPartnerScript(getStork()))
                }
                true
            }

            "stork_baby" -> {
                // Starts the baby script on the stork bird directly, without waiting for the nest.
                getStork().getStorkBird().playScript(StorkBabyScript(true))
                true
            }

            "firefly" -> {
                // A fresh insect actor of kind FIREFLY is added to the stage and spawned before
                // its script plays.
                val live = FireflyActor(getInsectFactory(), FireflyActor.FireflyKind.FIREFLY)
                stage.addChild(live)
                live.spawn()
                live.playScript(FireflyScript())
                true
            }

            "butterfly" -> {
                // The same actor type serves both: MOTH when the insect factory reports night,
                // BUTTERFLY otherwise.
                val live = FireflyActor(
                    getInsectFactory(),
                    if (getInsectFactory().isNight()) FireflyActor.FireflyKind.MOTH else FireflyActor.FireflyKind.BUTTERFLY
                )
                stage.addChild(live)
                live.spawn()
                live.playScript(FireflyScript())
                true
            }

            "bug" -> {
                val live = BugActor(getBugFactory())
                stage.addChild(live)
                live.playScript(BugScript())
                true
            }

            "bunny" -> {
                // The new bunny is added to the stage only inside its readiness callback, after a
                // random bunny place and look are chosen. The callback's argument is cast back to
                // BunnyActor to reach those calls; Kotlin's random(Random) throws
                // NoSuchElementException if the bunny place list is empty.
                BunnyActor(getBunnyFactory()).whenReady {
                    it as BunnyActor
                    it.setLocation(landscapePlaces.getBunnyPlaces().random(Random).getId())
                    it.randomizeLook()
                    stage.addChild(it)
                    it.runScript(BunnyScript())
                }
                true
            }

            "pigeon" -> {
                // With a single name, pickNext draws from one choice.
                val names = arrayOf("pigeon")
                launchBird(Randoms.pickNext(names))
                true
            }

            "kite" -> {
                getGrandpa().runActivity(GrandpaKite())
                true
            }

            "witch" -> {
                // The witch and Baba Yaga branches run the same sky flight script under different
                // aliases on different actors.
                getWitch().whenReady {
                    getWitch().runScript(WitchScript())
                }
                true
            }

            "baba_yaga" -> {
                getBabaYaga().whenReady {
                    getBabaYaga().runScript(BabaYagaScript())
                }
                true
            }

            "rocket" -> {
                // Waits on the tractor before the pig, so the launch starts only when both are
                // ready; only the pig is cleared and scripted.
                tractor.whenReady {
                    getPig().whenReady {
                        getPig().clear()
                        getPig().runScript(PigRocketLaunchScript())
                    }
                }
                true
            }

            "ufo_alien" -> {
                // The alien script runs on the ufo without clearing it first.
                getUfo().whenReady {
                    getUfo().runScript(UfoAlienScript())
                }
                true
            }

            "ufo_grandpa" -> {
                // Sets grandpa down after a ufo visit: both must be ready, both are cleared,
                // grandpa is reset, placed at the route's first point with a random direction and
                // given an entering script.
                getUfo().whenReady {
                    getGrandpa().whenReady { _ ->
                        getUfo().clear()
                        getGrandpa().clear()
                        getGrandpa().reset()
                        // Position comes after reset so reset cannot move him back.
                        getGrandpa().setWorldPositionXZ(getRoute().getPoint(0).getPosition())
                        getGrandpa().direction = Direction.random()
                        val grandpa = getGrandpa()
                        val script = GrandpaScript()
                        script.setActor(getGrandpa())
                        script.setEntering()
                        grandpa.runScript(script)
                    }
                }
                true
            }

            "ufo_cow" -> {
                // Lands the cow at the ufo cow place with the landed flag on her script.
                getUfo().whenReady {
                    getCow().whenReady { _ ->
                        getUfo().clear()
                        getCow().clear()
                        getCow().setLocation(landscapePlaces.getUfoCowPlace().getId())
                        getCow().reset()
                        getCow().direction = Direction.random()
                        val range = getCow().getWalkRange()
                        // Expanding the walk range by minus the cow's width narrows it before
                        // Randoms.inRange picks her x, keeping the random spot away from the range
                        // edges.
                        range.expand(-getCow().width)
                        getCow().worldX = Randoms.inRange(range)
                        val cow = getCow()
                        val script = CowScript()
                        script.setActor(getCow())
                        script.setLanded(true)
                        cow.runScript(script)
                    }
                }
                true
            }

            "ufo_dog" -> {
                // The dog is reset, moved to the ufo pet place at worldX 0 with a random
                // direction, and runs a landed dog script.
                getUfo().whenReady {
                    getDog().whenReady { _ ->
                        getUfo().clear()
                        getDog().clear()
                        getDog().reset()
                        getDog().setLocation(landscapePlaces.getUfoPetPlace().getId())
                        getDog().worldX = 0f
                        getDog().direction = Direction.random()
                        val dog = getDog()
                        val script = DogScript()
                        script.setActor(getDog())
                        script.setLanded()
                        dog.runScript(script)
                    }
                }
                true
            }

            "ufo_cat" -> {
                // Same sequence as ufo_dog, but for the cat with a landed wander script.
                getUfo().whenReady {
                    getCat().whenReady { _ ->
                        getUfo().clear()
                        getCat().clear()
                        getCat().reset()
                        getCat().setLocation(landscapePlaces.getUfoPetPlace().getId())
                        getCat().worldX = 0f
                        getCat().direction = Direction.random()
                        val cat = getCat()
                        val script = CatWanderScript()
                        script.setActor(getCat())
                        script.setLanded()
                        cat.runScript(script)
                    }
                }
                true
            }

            "ufo_flight" -> {
                // Starts the ufo's flight without clearing it.
                getUfo().whenReady {
                    getUfo().runScript(UfoFlightScript())
                }
                true
            }

            "mouse" -> {
                // A new mouse is added to the stage on every call, and its script is given the
                // mouse factory's home.
                val live = MouseActor(getMouseFactory())
                stage.addChild(live)
                live.playScript(MouseScript(getMouseFactory().getHome()))
                true
            }

            "pig_ski" -> {
                // Waits for the tractor and the pig and clears the pig, but only the tractor
                // receives a script: TractorScript with tow mode 4 and priority 1u.
                tractor.whenReady {
                    getPig().whenReady {
                        getPig().clear()
                        val actor = tractor
                        val script = TractorScript()
                        script.setPriority(1u)
                        script.setTowMode(4)
                        actor.runScript(script)
                    }
                }
                true
            }

            "mona" -> {
                // Grandma's bench scene is added with addAction at priority 3u inside her wander
                // script. Grandpa's artist scene, variant 1 at priority 3u, is started from inside
                // grandma's callback, so it begins only after grandma is ready but is not gated on
                // grandpa's own readiness here.
                getGrandma().whenReady {
                    val grandma = getGrandma()
                    val grandmaScript = GrandmaWanderScript()
                    grandmaScript.setActor(getGrandma())
                    val monaScript = MonaScript()
                    monaScript.setPriority(3u)
                    grandmaScript.addAction(monaScript)
                    grandma.runScript(grandmaScript)
                    val grandpa = getGrandpa()
                    val artistScript = GrandpaArtist(1)
                    artistScript.setPriority(3u)
                    grandpa.runActivity(artistScript)
                }
                true
            }

            "gorynych" -> {
                // Unlike the dragon branch, the zmey animation set is applied inside the readiness
                // callback, right before the flight script starts.
                getDragon().whenReady {
                    getDragon().setAnimationSet("zmey")
                    getDragon().runScript(DragonScript())
                }
                true
            }

            "bench" -> {
                val nameScript = GrandpaBenchScene(0)
                nameScript.setPriority(1u)
                getGrandpa().runActivity(nameScript)
                true
            }

            "mushroom" -> {
                // The mushroom scene gets priority 1u only when MpLogger.rd is true; otherwise it
                // keeps its default.
                val nameScript = GrandpaMushrooms()
                if (MpLogger.rd) {
                    nameScript.setPriority(1u)
                }
                getGrandpa().runActivity(nameScript)
                true
            }

            "cup" -> {
                getGrandpa().runActivity(GrandpaCup())
                true
            }

            "fish" -> {
                // The season id decides the activity: "winter" gives GrandpaFishingScene, any
                // other id gives GoldenFishAction.
                val nameScript =
                    if (getLandscapeView().context.getSeason().getId() == "winter") GrandpaFishingScene() else GoldenFishAction()
                getGrandpa().runActivity(nameScript)
                true
            }

            "grandma" -> {
                getGrandma().clear()
                // Like the dog and cat ids, this restarts the default life right away without a
                // readiness wait.
                getGrandma().startGrandmaLife()
                true
            }

            "grandpa" -> {
                getGrandpa().clear()
                getGrandpa().startGrandpaLife()
                true
            }

            "cat_fight" -> {
                // The interaction ids from here on delegate to start helpers and pass flags 1u.
                startCatFight(1u)
                true
            }

            "tractor" -> {
                tractor.whenReady {
                    val actor = tractor
                    val script = TractorScript()
                    script.setPriority(1u)
                    actor.runScript(script)
                }
                true
            }

            "pullups" -> {
                // The pullups activity waits for the playground equipment but not for grandpa.
                playground.getEquipment().whenReady {
                    val grandpa = getGrandpa()
                    val script = GrandpaPullups()
                    script.setPriority(1u)
                    grandpa.runActivity(script)
                }
                true
            }

            "test_horse" -> {
                getHorse().whenReady {
                    // The test branches for horse, pig and cow run their test script without
                    // clearing the actor; grandpa, grandma, dog and cat are cleared first.
                    getHorse().runScript(TestHorseScript())
                }
                true
            }

            "test_grandpa" -> {
                getGrandpa().whenReady {
                    getGrandpa().clear()
                    getGrandpa().runScript(TestGrandpaScript())
                }
                true
            }

            "test_grandma" -> {
                getGrandma().whenReady {
                    getGrandma().clear()
                    getGrandma().runScript(TestGrandmaScript())
                }
                true
            }

            "test_pig" -> {
                getPig().whenReady {
                    getPig().runScript(TestPigScript())
                }
                true
            }

            "test_cow" -> {
                getCow().whenReady {
                    getCow().runScript(TestCowScript())
                }
                true
            }

            "sausage" -> {
                startSausage(1u)
                true
            }

            "test_cat" -> {
                getCat().whenReady {
                    getCat().clear()
                    getCat().runScript(TestCatScript())
                }
                true
            }

            "1" -> {
                // Runs grandma's ski script directly, without the wander wrapper, clear or
                // priority used by the ski branch.
                p("1")
                getGrandma().whenReady {
                    getGrandma().runScript(SkiGrandmaScript())
                }
                true
            }

            "2" -> {
                p("2")
                // Starts the grandma gift intro.
                playGrandmaIntro()
                true
            }

            "turns" -> {
                getGrandpa().runActivity(GrandpaTurns())
                true
            }

            "scythe" -> {
                getGrandpa().runActivity(GrandpaScythe())
                true
            }

            "sparrow" -> {
                // pickNext draws one of four small bird names to launch.
                val name0 = Randoms.pickNext(
                    arrayOf(
                        "sparrow",
                        "nuthatch",
                        "tit",
                        "bullfinch",
                    )
                )
                launchBird(name0)
                true
            }

            "patty_cake" -> {
                startPattyCake(1u)
                true
            }

            "cat_boots" -> {
                startCatBoots(1u)
                true
            }

            "cat_roof" -> {
                startCatRoof(1u)
                true
            }

            "workout" -> {
                // Random.nextInt(3) yields 0, 1 or 2, so workout picks any of three variants,
                // while yoga always passes 2.
                val nameScript = GrandpaWorkoutScene(Random.nextInt(3))
                nameScript.setPriority(1u)
                getGrandpa().runActivity(nameScript)
                true
            }

            "yoga" -> {
                val nameScript = GrandpaWorkoutScene(2)
                nameScript.setPriority(1u)
                getGrandpa().runActivity(nameScript)
                true
            }

            "cat_under_snow" -> {
                // Starts the cat near the edge opposite its random facing and offset 50 units
                // inward: worldX = getEdgeX(opposite) + directionSign * 50. With the opposite edge
                // at -800 and directionSign 1, worldX is -750. When MpLogger.rd is true these
                // values are replaced by direction 2, worldX -700 and worldZ 900.
                getCat().whenReady {
                    getCat().clear()
                    getCat().reset()
                    getCat().direction = Direction.random()
                    getCat().setLocation(LandscapePlace.Ids.ABOVE_ROAD)
                    getCat().worldX = getCat().getEdgeX(Direction.opposite(getCat().direction)) +
                        getCat().directionSign * 50f
                    // This override runs after the computed position, so it wins whenever the flag
                    // is on.
                    if (MpLogger.rd) {
                        getCat().direction = 2
                        getCat().worldX = -700f
                        getCat().worldZ = 900f
                    }
                    val cat = getCat()
                    val script = CatWanderScript()
                    script.add(CatUnderSnowScript())
                    cat.runScript(script)
                }
                true
            }

            "dog_under_snow" -> {
                // Same placement as the cat, edge opposite the facing plus 50 units inward,
                // without the override, followed by the dog's under-snow step.
                getDog().whenReady {
                    getDog().clear()
                    getDog().reset()
                    getDog().direction = Direction.random()
                    getDog().setLocation(LandscapePlace.Ids.ABOVE_ROAD)
                    getDog().worldX = getDog().getEdgeX(Direction.opposite(getDog().direction)) +
                        getDog().directionSign * 50f
                    val dog = getDog()
                    val script = DogScript()
                    script.add(DogUnderSnowScript())
                    dog.runScript(script)
                }
                true
            }

            "moroz" -> {
                // Moroz is marked as arriving with priority 1u; the santa branch follows the same
                // pattern on the santa actor.
                moroz.whenReady {
                    val actor = moroz
                    val script = MorozScript()
                    script.setArriving(true)
                    script.setPriority(1u)
                    actor.runScript(script)
                }
                true
            }

            "sugar" -> {
                startSugar(1u)
                true
            }

            "axe" -> {
                getGrandpa().runActivity(GrandpaAxe())
                true
            }

            "tamburin" -> {
                val nameScript = GrandpaTamburin()
                nameScript.setPriority(1u)
                getGrandpa().runActivity(nameScript)
                true
            }

            "clew" -> {
                startClew(1u)
                true
            }

            "photo" -> {
                startPhoto(1u)
                true
            }

            "human_skin" -> {
                // Changes only the chosen elder's skin; other actor ids change nothing.
                if (actorId == "grandpa") {
                    getGrandpa().applyHumanSkin()
                } else if (actorId == "grandma") {
                    getGrandma().applyHumanSkin()
                }
                true
            }

            "figure_skate" -> {
                // Grandpa's scene goes through runActivity, grandma's through runGrandmaActivity,
                // both with priority 1u.
                if (actorId == "grandpa") {
                    val nameScript = GrandpaFigureSkate()
                    nameScript.setPriority(1u)
                    getGrandpa().runActivity(nameScript)
                } else if (actorId == "grandma") {
                    val nameScript = GrandmaFigureSkate()
                    nameScript.setPriority(1u)
                    getGrandma().runGrandmaActivity(nameScript)
                }
                true
            }

            "pair_figure_skate" -> {
                startPairFigureSkate(1u)
                true
            }

            "snow_angels" -> {
                startSnowAngels(1u)
                true
            }

            "dog_play" -> {
                startDogPlay(1u)
                true
            }

            "sunbathe" -> {
                val nameScript = GrandpaSunbathe()
                nameScript.setPriority(1u)
                getGrandpa().runActivity(nameScript)
                true
            }

            "grandma_cat_play" -> {
                startGrandmaCatPlay(1u)
                true
            }

            "grandma_yoga" -> {
                val nameScript = GrandmaYogaScript()
                nameScript.setPriority(1u)
                getGrandma().runGrandmaActivity(nameScript)
                true
            }

            "snowball" -> {
                startSnowball(1u)
                true
            }

            "swings" -> {
                startSwings(1u)
                true
            }

            "swim" -> {
                getGrandpa().runActivity(GrandpaSwimming())
                true
            }

            "spade" -> {
                val nameScript = GrandpaSpade()
                nameScript.setPriority(1u)
                getGrandpa().runActivity(nameScript)
                true
            }

            "sled_ride" -> {
                // The sled ride is requested on the ROAD location id.
                startSledRide(LandscapePlace.Ids.ROAD, 1u)
                true
            }

            "santa" -> {
                getSanta().whenReady {
                    val santa = getSanta()
                    val santaScript = SantaScript()
                    santaScript.setArriving(true)
                    santaScript.setPriority(1u)
                    santa.runScript(santaScript)
                }
                true
            }

            "snowman" -> {
                // The snowman scene is given priority 3u, above the 1u most other grandpa scenes
                // here use.
                val nameScript = GrandpaSnowmanScene()
                nameScript.setPriority(3u)
                getGrandpa().runActivity(nameScript)
                true
            }

            "sled" -> {
                // nextFloat below 0.5f picks grandma as the sled passenger, otherwise the pig,
                // each with about even odds.
                val nameScript = SledPullScene(if (Random.nextFloat() < 0.5f) getGrandma() else getPig())
                nameScript.setPriority(1u)
                getGrandpa().runActivity(nameScript)
                true
            }

            "tree" -> {
                val nameScript = GrandpaAppleTreeScene()
                nameScript.setPriority(1u)
                getGrandpa().runActivity(nameScript)
                true
            }

            "artist" -> {
                // Variant 0 is always a candidate and variant 2 is added only in winter, so
                // outside winter the artist always paints variant 0 and in winter picks 0 or 2
                // with equal chance.
                val seasons = mutableListOf(0)
                if (getLandscapeView().context.getSeason().getId() == "winter") {
                    seasons.add(2)
                }
                val nameScript = GrandpaArtist(seasons.random(Random))
                nameScript.setPriority(1u)
                getGrandpa().runActivity(nameScript)
                true
            }

            "guitar" -> {
                val nameScript = GrandpaBenchScene(1)
                nameScript.setPriority(1u)
                getGrandpa().runActivity(nameScript)
                true
            }

            "cow_figure_skate" -> {
                getCow().whenReady {
                    getCow().clear()
                    getCow().reset()
                    val cow = getCow()
                    val script = CowScript()
                    // Only the skate sub-script gets priority 1u; the cow's outer script keeps its
                    // default.
                    val skateScript = CowFigureSkateScript()
                    skateScript.setPriority(1u)
                    script.add(skateScript)
                    cow.runScript(script)
                }
                true
            }

            "pig_chase" -> {
                getGrandpa().runActivity(GrandpaPigChase())
                true
            }

            else -> {
                // Unrecognized ids, including a null sceneId, start nothing and report false.
                false
            }
        }
    }

    /**
     * Creates a bird by registration name and, once it is ready, resets it, adds it to the stage,
     * spawns it and runs the bird script. Adding before spawn keeps the spawned bird inside the
     * scene; the callback argument is cast back to the bird type to reach these calls.
     */
    private fun launchBird(registrationName: String) {
        getBirdFactory().createBird(registrationName).whenReady { bird ->
            bird as BirdActor
            bird.reset()
            stage.addChild(bird)
            bird.spawn()
            bird.runScript(BirdRunScript())
        }
    }

    /**
     * Clears the cat and plays a wander script holding a far-walk around the boots walk in a
     * random direction. There is no readiness wait, and only the walk gets the given priority, not
     * the outer wander script.
     */
    private fun startCatBoots(flags: UInt) {
        getCat().clear()
        val cat = getCat()
        val script0 = CatWanderScript(getCat())
        val script = FarWalkAction(CatBoots.Walk(Direction.random()))
        script.setPriority(flags)
        script0.add(script)
        cat.playScript(script0)
    }

    /**
     * Waits for the cat and then the fight actor, clears both and resets the cat. With MpLogger.rd
     * the cat starts at the bench at worldX 0, otherwise above the road at worldX 400, always
     * facing direction 2. Only the cat receives a script, a wander script switched into fight
     * mode.
     */
    private fun startCatFight(flags: UInt) {
        getCat().whenReady {
            getCatFightActor().whenReady {
                getCat().clear()
                getCatFightActor().clear()
                getCat().reset()
                getCat().setLocation(if (MpLogger.rd) LandscapePlace.Ids.BENCH else LandscapePlace.Ids.ABOVE_ROAD)
                getCat().direction = 2
                if (MpLogger.rd) {
                    getCat().worldX = 0f
                } else {
                    getCat().worldX = 400f
                }
                val cat = getCat()
                val script = CatWanderScript(getCat())
                script.setFight()
                cat.runScript(script)
            }
        }
    }

    /**
     * Waits for grandma and the cat, yet clears only grandma before handing the flags to her clew
     * play.
     */
    private fun startClew(flags: UInt) {
        getGrandma().whenReady {
            getCat().whenReady {
                getGrandma().clear()
                getGrandma().playWithClew(flags)
            }
        }
    }

    /**
     * Waits for grandma and the cat, clears both and registers the interaction on grandma. With
     * flags exactly 1u both are reset and the cat runs its role at the given priority. Otherwise,
     * if the cat cannot join under "cat_play_grandma", its current script is cancelled, its
     * interaction ended, and it is sent to the tree facing 2 with a plain wander script. In every
     * path grandma's role runs last.
     */
    private fun startGrandmaCatPlay(flags: UInt) {
        getGrandma().whenReady {
            getCat().whenReady {
                getGrandma().clear()
                getCat().clear()
                val interaction = GrandmaCatPlayInteraction(getGrandma(), getCat())
                getGrandma().startInteraction(interaction.getName())
                getGrandma().setInteraction(interaction)
                // This is an equality test, not a bit test, so a flags value like 3u takes the
                // else path.
                if (flags == 1u) {
                    getGrandma().reset()
                    getGrandma().resetView()
                    getCat().reset()
                    val cat = getCat()
                    val catScript = CatWanderScript()
                    catScript.setInteractionName(interaction.getName())
                    catScript.setPriority(flags)
                    val roleScript = AnimalRoleScript(interaction.CatRole())
                    roleScript.setPriority(flags)
                    catScript.add(roleScript)
                    cat.runScript(catScript)
                } else if (!getCat().canInteract("cat_play_grandma")) {
                    // The current script is cancelled only if one exists.
                    getCat().script?.cancel()
                    getCat().endInteraction()
                    getCat().direction = 2
                    getCat().setLocation(LandscapePlace.Ids.TREE)
                    getCat().runScript(CatWanderScript(getCat()))
                    // After the cat has been moved, the check throws IllegalStateException with
                    // "cat is not allowed to play" if it still may not join; if it already could,
                    // the cat is left untouched.
                    check(getCat().canInteract("cat_play_grandma")) { "cat is not allowed to play" }
                }
                val grandma = getGrandma()
                val script = HumanRoleScript(interaction.GrandmaRole())
                script.setInteractionName(interaction.getName())
                script.setPriority(flags)
                grandma.runGrandmaActivity(script)
            }
        }
    }

    /**
     * No readiness wait or clear; the given priority goes on both the wander script and the
     * far-walk holding the roof climb.
     */
    private fun startCatRoof(flags: UInt) {
        val actor = getCat()
        val script0 = CatWanderScript(getCat())
        script0.setPriority(flags)
        val script = FarWalkAction(CatRoof.Climb(arena))
        script.setPriority(flags)
        script0.add(script)
        actor.playScript(script0)
    }

    /**
     * Pairs grandpa and the dog in the sugar interaction. Both are cleared, the dog is moved above
     * the road and made to face opposite the interaction direction after prepare. With bit 0 set
     * the dog joins at once; otherwise it runs a plain script that only checks it may still
     * interact. Grandpa's role runs last and his interaction ends through the runScript callback.
     */
    private fun startSugar(flags: UInt) {
        getGrandpa().whenReady {
            getDog().whenReady {
                // The same interaction name is used by startSausage; the dog's canInteract checks
                // are made against this name.
                val interactionName = "dog_eats_sausage"
                getGrandpa().clear()
                getDog().clear()
                getDog().setLocation(LandscapePlace.Ids.ABOVE_ROAD)
                val interaction = SugarInteraction(getGrandpa(), getDog())
                // prepare must run before getDirection is read below, since the dog's facing is
                // derived from it.
                interaction.prepare()
                getGrandpa().startInteraction(interactionName)
                getGrandpa().setInteraction(interaction)
                getDog().direction = Direction.opposite(interaction.getDirection())
                // The first flag bit brings the dog into the scene right away
                if ((flags and 1u) != 0u) {
                    // The dog is reset before startInteraction so the reset does not undo its
                    // interaction state.
                    getDog().reset()
                    getDog().startInteraction(interactionName)
                    val dog = getDog()
                    val dogScript = DogScript()
                    dogScript.add(AnimalRoleScript(interaction.DogRole()))
                    // The trailing step checks in doStart that the dog may still interact,
                    // throwing IllegalStateException otherwise; its finish callback then ends the
                    // dog's interaction, releasing it after the role.
                    dogScript.addWithFinish(object : ActorScript() {
                        init {
                            setPriority(flags)
                        }

                        override fun doStart() {
                            check(getDog().canInteract(interactionName))
                        }
                    }) {
                        getDog().endInteraction()
                    }
                    dog.runScript(dogScript)
                } else {
                    val dog = getDog()
                    val dogScript = DogScript(getDog())
                    // On the non-joining path the only guard is this start check; the dog's
                    // interaction is not started or ended here.
                    dogScript.onStart {
                        check(getDog().canInteract(interactionName))
                    }
                    dog.runScript(dogScript)
                }
                val grandpa = getGrandpa()
                val script = GrandpaScript()
                script.setActor(getGrandpa())
                val roleScript = HumanRoleScript(interaction.GrandpaRole())
                roleScript.setPriority(flags)
                script.add(roleScript)
                // Grandpa's interaction is ended by the callback passed to runScript, mirroring
                // the dog's finishing step.
                grandpa.runScript(script) {
                    getGrandpa().endInteraction()
                }
            }
        }
    }

    /**
     * Pairs the elders for figure skating. Both start the interaction but only grandpa holds it
     * via setInteraction. With bit 0 clear, including the default 0u, grandma's wander script
     * waits 3000 before her role; startScene passes 1u and skips that delay. Skating clothes are
     * applied after grandma's script is started and before grandpa's.
     */
    fun startPairFigureSkate(flags: UInt = 0u) {
        getGrandpa().whenReady {
            getGrandma().whenReady {
                getGrandpa().clear()
                getGrandma().clear()
                val interaction = PairFigureSkateInteraction(getGrandpa(), getGrandma())
                getGrandpa().startInteraction(interaction.getName())
                getGrandpa().setInteraction(interaction)
                getGrandma().startInteraction(interaction.getName())
                val grandma = getGrandma()
                val grandmaScript = GrandmaWanderScript()
                grandmaScript.setActor(getGrandma())
                if ((flags and 1u) == 0u) {
                    // setDelay applies to grandma's whole wander script, so her role starts later
                    // than grandpa's.
                    grandmaScript.setDelay(3000L)
                }
                val grandmaRole = HumanRoleScript(interaction.GrandmaRole())
                grandmaRole.setInteractionName(interaction.getName())
                grandmaRole.setPriority(flags)
                grandmaScript.add(grandmaRole)
                grandma.runScript(grandmaScript)
                getGrandpa().setClothes("cloth/sport2")
                getGrandma().setClothes("skater")
                val grandpa = getGrandpa()
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(getGrandpa())
                val grandpaRole = HumanRoleScript(interaction.GrandpaRole())
                grandpaRole.setInteractionName(interaction.getName())
                grandpaRole.setPriority(flags)
                grandpaScript.add(grandpaRole)
                grandpa.runScript(grandpaScript)
            }
        }
    }

    /**
     * prepare runs before either actor starts the interaction. Grandma's role is run directly as
     * her activity, grandpa's is added as an action inside a GrandpaScript; both are marked
     * immediate and share the interaction name and priority.
     */
    fun startPattyCake(flags: UInt = 0u) {
        getGrandpa().whenReady {
            getGrandma().whenReady {
                getGrandpa().clear()
                getGrandma().clear()
                val interaction = PattyCakeInteraction(getGrandpa(), getGrandma())
                // Only grandpa registers the interaction; grandma's role is tied to it through
                // setInteractionName.
                interaction.prepare()
                getGrandpa().startInteraction(interaction.getName())
                getGrandpa().setInteraction(interaction)
                val grandma = getGrandma()
                val grandmaRole = HumanRoleScript(interaction.GrandmaRole())
                grandmaRole.setInteractionName(interaction.getName())
                grandmaRole.setPriority(flags)
                grandmaRole.setImmediate(true)
                grandma.runGrandmaActivity(grandmaRole)
                val grandpa = getGrandpa()
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(getGrandpa())
                val grandpaRole = HumanRoleScript(interaction.GrandpaRole())
                grandpaRole.setInteractionName(interaction.getName())
                grandpaRole.setPriority(flags)
                grandpaRole.setImmediate(true)
                grandpaScript.addAction(grandpaRole)
                grandpa.runScript(grandpaScript)
            }
        }
    }

    /**
     * Same flow as patty cake, but grandpa's role is added with add rather than addAction.
     */
    fun startPhoto(flags: UInt = 0u) {
        getGrandpa().whenReady {
            getGrandma().whenReady {
                getGrandpa().clear()
                getGrandma().clear()
                val interaction = PhotoScene(getGrandpa(), getGrandma())
                interaction.prepare()
                getGrandpa().startInteraction(interaction.getName())
                getGrandpa().setInteraction(interaction)
                val grandma = getGrandma()
                val grandmaRole = HumanRoleScript(interaction.GrandmaRole())
                grandmaRole.setInteractionName(interaction.getName())
                grandmaRole.setPriority(flags)
                grandmaRole.setImmediate(true)
                grandma.runGrandmaActivity(grandmaRole)
                val grandpa = getGrandpa()
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(getGrandpa())
                val grandpaRole = HumanRoleScript(interaction.GrandpaRole())
                grandpaRole.setInteractionName(interaction.getName())
                grandpaRole.setPriority(flags)
                grandpaRole.setImmediate(true)
                grandpaScript.add(grandpaRole)
                grandpa.runScript(grandpaScript)
            }
        }
    }

    /**
     * Waits first for grandpa's companion actor, then grandpa, then grandma, so all three must be
     * ready. Unlike patty cake, photo and snowball, neither role is marked immediate.
     */
    fun startSnowAngels(flags: UInt = 0u) {
        getGrandpa().getCompanionActor().whenReady {
            getGrandpa().whenReady {
                getGrandma().whenReady {
                    getGrandpa().clear()
                    getGrandma().clear()
                    val interaction = SnowAngelsInteraction(getGrandpa(), getGrandma())
                    interaction.prepare()
                    getGrandpa().startInteraction(interaction.getName())
                    getGrandpa().setInteraction(interaction)
                    val grandma = getGrandma()
                    val grandmaRole = HumanRoleScript(interaction.GrandmaRole())
                    grandmaRole.setInteractionName(interaction.getName())
                    grandmaRole.setPriority(flags)
                    grandma.runGrandmaActivity(grandmaRole)
                    val grandpa = getGrandpa()
                    val grandpaScript = GrandpaScript()
                    grandpaScript.setActor(getGrandpa())
                    val grandpaRole = HumanRoleScript(interaction.GrandpaRole())
                    grandpaRole.setInteractionName(interaction.getName())
                    grandpaRole.setPriority(flags)
                    grandpaScript.add(grandpaRole)
                    grandpa.runScript(grandpaScript)
                }
            }
        }
    }

    /**
     * Same order as patty cake: clear both, prepare, register on grandpa, then immediate roles for
     * grandma and grandpa.
     */
    fun startSnowball(flags: UInt = 0u) {
        getGrandpa().whenReady {
            getGrandma().whenReady {
                getGrandpa().clear()
                getGrandma().clear()
                val interaction = SnowballInteraction(getGrandpa(), getGrandma())
                interaction.prepare()
                getGrandpa().startInteraction(interaction.getName())
                getGrandpa().setInteraction(interaction)
                val grandma = getGrandma()
                val grandmaRole = HumanRoleScript(interaction.GrandmaRole())
                grandmaRole.setInteractionName(interaction.getName())
                grandmaRole.setPriority(flags)
                grandmaRole.setImmediate(true)
                grandma.runGrandmaActivity(grandmaRole)
                val grandpa = getGrandpa()
                val grandpaScript = GrandpaScript()
                grandpaScript.setActor(getGrandpa())
                val grandpaRole = HumanRoleScript(interaction.GrandpaRole())
                grandpaRole.setInteractionName(interaction.getName())
                grandpaRole.setPriority(flags)
                grandpaRole.setImmediate(true)
                grandpaScript.add(grandpaRole)
                grandpa.runScript(grandpaScript)
            }
        }
    }

    /**
     * Requires the playground equipment, grandpa and grandma in that order. No prepare call is
     * made; grandma's role runs inside a wander script rather than as a direct activity, and
     * grandpa's is added with addAction.
     */
    fun startSwings(flags: UInt = 0u) {
        playground.getEquipment().whenReady {
            getGrandpa().whenReady {
                getGrandma().whenReady {
                    getGrandpa().clear()
                    getGrandma().clear()
                    val interaction = Swings(getGrandpa(), getGrandma())
                    getGrandpa().startInteraction(interaction.getName())
                    getGrandpa().setInteraction(interaction)
                    val grandma = getGrandma()
                    val grandmaScript = GrandmaWanderScript()
                    grandmaScript.setActor(getGrandma())
                    val grandmaRole = HumanRoleScript(interaction.GrandmaRole())
                    grandmaRole.setInteractionName(interaction.getName())
                    grandmaRole.setPriority(flags)
                    grandmaRole.setImmediate(true)
                    grandmaScript.add(grandmaRole)
                    grandma.runScript(grandmaScript)
                    val grandpa = getGrandpa()
                    val grandpaScript = GrandpaScript()
                    grandpaScript.setActor(getGrandpa())
                    val grandpaRole = HumanRoleScript(interaction.GrandpaRole())
                    grandpaRole.setInteractionName(interaction.getName())
                    grandpaRole.setPriority(flags)
                    grandpaRole.setImmediate(true)
                    grandpaScript.addAction(grandpaRole)
                    grandpa.runScript(grandpaScript)
                }
            }
        }
    }

    /**
     * Waits for grandma only, clears both elders and starts grandpa's sled ride on the given
     * location id. The script always gets priority 1u.
     */
    fun startSledRide(
        levelId: Location.Id = Location.Id.getDefault(),
        flags: UInt = 0u
    ) {
        getGrandma().whenReady {
            getGrandpa().clear()
            getGrandma().clear()
            val grandpa = getGrandpa()
            val script = GrandpaSledRideScript()
            script.setLocationId(levelId)
            script.setPriority(1u)
            grandpa.runActivity(script)
        }
    }

    /**
     * Starts grandpa's stick game with the dog above the road; MpLogger.rd limits it to one round.
     * With bit 0 set the dog joins its role at once. Otherwise it sits 200 units ahead of the
     * interaction x along the interaction direction: with x 300 and sign 1 that is 500. begin runs
     * after the dog is set up and before grandpa's role.
     */
    private fun startDogPlay(flags: UInt) {
        getGrandpa().whenReady {
            getDog().whenReady {
                val interactionName = "play_dog_stick"
                getGrandpa().clear()
                getDog().clear()
                val location = LandscapePlace.Ids.ABOVE_ROAD
                getDog().setLocation(location)
                val interaction = DogStickPlayScene(getGrandpa(), getDog())
                interaction.prepare()
                if (MpLogger.rd) {
                    interaction.setRounds(1)
                }
                getGrandpa().startInteraction(interactionName)
                getGrandpa().setInteraction(interaction)
                // This facing applies to the joining path; the other path overrides it below.
                getDog().direction = Direction.opposite(interaction.getDirection())
                if ((flags and 1u) != 0u) {
                    // Here the interaction starts before reset, the reverse of startSugar, and the
                    // dog script itself also gets the flags priority.
                    getDog().startInteraction(interactionName)
                    getDog().reset()
                    val dog = getDog()
                    val dogScript = DogScript()
                    dogScript.setPriority(flags)
                    dogScript.add(AnimalRoleScript(interaction.DogRole()))
                    dogScript.addWithFinish(object : ActorScript() {
                        init {
                            setPriority(flags)
                        }

                        override fun doStart() {
                            check(getDog().canInteract(interactionName))
                        }
                    }) {
                        getDog().endInteraction()
                    }
                    dog.runScript(dogScript)
                } else {
                    getDog().setLocation(location)
                    // The sitting dog faces the interaction direction rather than the opposite set
                    // above.
                    getDog().direction = interaction.getDirection()
                    getDog().worldX = interaction.getX() + Direction.sign(interaction.getDirection()) * 200f
                    val dog = getDog()
                    val dogScript = DogScript(getDog())
                    dogScript.setPose(Pose.SIT)
                    dogScript.onStart {
                        check(getDog().canInteract(interactionName))
                    }
                    dog.runScript(dogScript)
                }
                // begin follows prepare and the dog setup, so the dog's role or waiting script is
                // already scheduled.
                interaction.begin()
                val grandpa = getGrandpa()
                val script = GrandpaScript()
                script.setActor(getGrandpa())
                val roleScript = HumanRoleScript(interaction.GrandpaRole())
                roleScript.setPriority(flags)
                script.add(roleScript)
                grandpa.runScript(script) {
                    getGrandpa().endInteraction()
                }
            }
        }
    }

    /**
     * Pairs grandpa and the dog over a sausage, using the same flow as startSugar. Either path
     * first sets the dog standing. With bit 0 set it starts the interaction, resets and runs its
     * role with a finishing guard; otherwise it faces opposite the interaction direction and moves
     * to the interaction's location id, replacing the earlier above-road location.
     */
    private fun startSausage(flags: UInt) {
        getGrandpa().whenReady {
            getDog().whenReady {
                val interactionName = "dog_eats_sausage"
                getGrandpa().clear()
                getDog().clear()
                getDog().setLocation(LandscapePlace.Ids.ABOVE_ROAD)
                val interaction = SausageInteraction(getGrandpa(), getDog())
                interaction.prepare()
                getGrandpa().startInteraction(interactionName)
                getGrandpa().setInteraction(interaction)
                if ((flags and 1u) != 0u) {
                    getDog().setPose(Pose.STAND)
                    getDog().startInteraction(interactionName)
                    getDog().reset()
                    val dog = getDog()
                    val dogScript = DogScript()
                    dogScript.add(AnimalRoleScript(interaction.DogRole()))
                    dogScript.addWithFinish(object : ActorScript() {
                        init {
                            setPriority(flags)
                        }

                        override fun doStart() {
                            check(getDog().canInteract(interactionName))
                        }
                    }) {
                        getDog().endInteraction()
                    }
                    dog.runScript(dogScript)
                } else {
                    getDog().setPose(Pose.STAND)
                    getDog().direction = Direction.opposite(interaction.getDirection())
                    // The location comes from the interaction after prepare, so prepare must run
                    // first.
                    getDog().setLocation(interaction.getLocationId())
                    val dog = getDog()
                    val dogScript = DogScript(getDog())
                    dogScript.onStart {
                        check(getDog().canInteract(interactionName))
                    }
                    dog.runScript(dogScript)
                }
                val grandpa = getGrandpa()
                val script = GrandpaScript()
                script.setActor(getGrandpa())
                val roleScript = HumanRoleScript(interaction.GrandpaRole())
                roleScript.setPriority(flags)
                script.add(roleScript)
                // As in startSugar, grandpa's interaction is ended by the callback handed to
                // runScript.
                grandpa.runScript(script) {
                    getGrandpa().endInteraction()
                }
            }
        }
    }

    /**
     * Once the actor is ready it is reset, placed at worldX 200 above the road facing 1, and the
     * given script is played. Position comes after reset so reset cannot undo it.
     */
    private fun placeAndRun(actor: ArenaActor, script: ActorScript) {
        actor.whenReady {
            actor.reset()
            actor.worldX = 200f
            actor.resetView()
            actor.direction = 1
            actor.setLocation(LandscapePlace.Ids.ABOVE_ROAD)
            actor.playScript(script)
        }
    }

    /**
     * Replaces the gifts with one new gift waiting to be unwrapped, at worldX 0 above the road
     * facing 1. Its type comes from typeFor(actor), with -1 mapped to type 0. The gift is added to
     * the container at once, while visibility and the idle animation are applied only when it
     * becomes ready.
     */
    private fun throwGiftContainer(actor: ArenaActor) {
        giftContainer.clear()
        val gift = Gift(arena)
        gift.setState(Gift.State.WAITING_FOR_UNWRAP)
        gift.worldX = 0f
        gift.setLocation(LandscapePlace.Ids.ABOVE_ROAD)
        gift.direction = 1
        gift.setType(giftContainer.typeFor(actor))
        // Any other value from typeFor is kept unchanged; only -1 is replaced by 0.
        if (gift.getType() == -1) {
            gift.setType(0)
        }
        // The callback argument is cast back to Gift to reach setAnimation.
        gift.whenReady {
            it as Gift
            it.isVisible = true
            it.setAnimation("idle")
        }
        giftContainer.add(gift)
    }
}
