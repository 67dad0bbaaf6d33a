/*
 * Robolectric tests of how an ArenaActor runs a ScriptArenaActor whose last step is a
 * FinishAction, with and without autoFinish. createArena loads a village landscape through the
 * real load task, with the village registered to a stub Landscape. It puts that landscape on a
 * stage and builds an Arena around a fresh container. Each test adds an actor to the container,
 * runs a script on it, and checks the script, its controller and the actor either after one tick
 * or after finishing the action by hand.
 */
package app.actions

// Goes to src/test/java/app/actions/ once src/main/java/app/actions (and view, zones,
// math/MathUtils.kt) are in the build and compile.

import app.landscape.tasks.Landscape
import app.landscape.tasks.LandscapeController
import context.LandscapeContext
import context.LandscapeRepository
import core.AppContext
import landscape.LandscapeLoadTaskFactory
import layout.LayoutProvider
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import platform.Platform
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.spine.RsSpineManager
import script.Script
import sound.SoundManager
import yo.lib.mp.gl.core.YoStage
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.NativeLandscapeInfos

/**
 * An arena actor runs a script ending in a FinishAction: with autoFinish the script ends there;
 * without it only the controller finishes, and finishing the action parks the actor.
 */
@RunWith(RobolectricTestRunner::class)
class ArenaActorScriptTest {
    /**
     * doInit only sets a plain LandscapeController as the view and builds nothing else.
     */
    private class TestLandscape : Landscape() {
        override fun doInit() {
            view = LandscapeController(this)
        }
    }

    @After
    fun tearDown() {
        // Undoes the register in createArena, because the repository is reached statically and is
        // shared by every test in the process.
        LandscapeRepository.unregister(NativeLandscapeIds.VILLAGE)
    }

    private fun createArena(): Arena {
        // The context and the native landscape infos are set up before the load task looks up the
        // village.
        AppContext.setContext(RuntimeEnvironment.getApplication())
        NativeLandscapeInfos.load()
        LandscapeRepository.register(NativeLandscapeIds.VILLAGE) { TestLandscape() }
        val renderer = Renderer(Platform.mainThread)
        val stage = YoStage(renderer)
        val context = LandscapeContext(renderer, renderer.dispatcher)
        val load = LandscapeLoadTaskFactory.create(context, NativeLandscapeIds.VILLAGE)
        load.start()
        // Idling the main looper lets the load task complete before its landscape is read. The
        // cast fails if the stub factory was not the one used.
        ShadowLooper.idleMainLooper()
        val landscape = load.landscape as TestLandscape
        stage.addChild(landscape)
        val container = DisplayObjectContainer()
        landscape.addChild(container)
        return Arena(landscape, RsSpineManager(landscape.requireInfo()), container, LayoutProvider(), SoundManager())
    }

    @Test
    fun aScriptEndingInFinishActionFinishesTheActorsScript() {
        val arena = createArena()
        val actor = ArenaActor(arena)
        arena.container.addChild(actor)

        val script = ScriptArenaActor("test")
        var delayDone = false
        // This first step sets a flag and finishes itself on its first tick, so a single tick
        // carries the script on to the FinishAction.
        script.add(object : app.tasks.ScriptAction() {
            override fun doTick(f: Float) {
                delayDone = true
                finish()
            }
        })
        script.add(FinishAction())
        var finished: Script? = null
        // runScript binds the script to the actor and calls back with the script once it ends.
        actor.runScript(script) { finished = it }
        assertTrue(script.getArenaActor() === actor)
        assertFalse(script.isFinished)
        script.tick(0.1f)
        assertTrue(delayDone)
        // With autoFinish left at its default, the FinishAction ends the controller and then the
        // script, which clears actor.script and fires the callback.
        assertTrue(script.controller.isFinished)
        assertTrue(script.isFinished)
        assertTrue(finished === script)
        assertNull(actor.script)
    }

    @Test
    fun withoutAutoFinishTheActionParksTheActorWhenFinished() {
        val arena = createArena()
        val actor = ArenaActor(arena)
        arena.container.addChild(actor)
        actor.setVisible(true)

        val script = ScriptArenaActor("test")
        script.autoFinish = false
        val action = FinishAction()
        // Marked finished before it runs, the action lets the controller finish during runScript
        // with no tick, while the script itself stays open.
        action.setFinished(true)
        script.add(action)
        actor.runScript(script)
        assertTrue(script.controller.isFinished)
        assertFalse(script.isFinished)
        // With autoFinish off, finishing the action parks the actor: it becomes hidden,
        // non-interactive and flagged as parked.
        action.finish()
        assertFalse(actor.isVisible())
        assertFalse(actor.isInteractive())
        assertTrue(actor.isParked)
    }
}
