/*
 * Scene where the cat opens a gift and runs off with a fish in its mouth. doStart loads a scream
 * sound, removes and disposes the gift, and queues the open animation, which plays the scream on
 * its cat_new/jump event. It then queues fish loading and a frame listener. playUnwrap adds the
 * fish to the display, attaches it to the mouth slot, and queues a delay, a run animation, a
 * blocking command and a wait. releaseGift detaches the fish again.
 */
package village.cat

import app.tasks.PlayAnimationTask
import app.tasks.SpineTask
import app.village.moroz.Gift
import command.AnimationCommand
import command.ScriptCommand
import sound.SoundHandle

class CatUnwrapGiftScene(private val gift: Gift) : CatScript("cat_unwrap_gift") {

    init {
        this.needsUpdate = false;
    }

    override fun hideCatOnStart(): Boolean {
        this.arenaActor.isVisible = false;
        return true;
    }

    override fun releaseGift() {
        cat.skeleton.removeSkeletonFromSlot("mouth_slot")
        cat.fish.removeFromParent();
    }

    override fun doStart() {
        this.soundScream = land.context.loadSound("village/cat_scream.ogg");
        this.soundScream.prepare();
        land.giftRegistry.remove(gift);
        gift.dispose();
        val openTask = PlayAnimationTask("gift/open_fish");
        openTask.onEvent {
            if (it == "cat_new/jump") {
                this.arena.playSoundFor(this.soundScream);
            }
        }
        queueCommand(openTask);
        startUnwrap();
        finish();
    }

    private fun startUnwrap() {
        val asyncTask = SpineTask(cat.fish.resolve());
        queueCommand(asyncTask);
        addFrameListener { playUnwrap() };
    }

    private fun playUnwrap() {
        val fish = this.cat.fish;
        fish.skeleton.isPlaying = true;
        fish.isVisible = false;
        fish.playAnimationOn("run", true);
        this.land.display.addChild(fish);
        cat.skeleton.attachActorToSlot("mouth_slot", "mouth_slot", 0f, cat.fish.scale / cat.scale, -50f, 0f, 0f, 0f, 0f, 0f,true, cat.fish);
        queueCommand(ScriptCommand.factory.delay(2))
        queueCommand(AnimationCommand("run"));
        val  blockingCommand = ScriptCommand();
        blockingCommand.isBlocking = true;
        queueCommand(blockingCommand);
        this.queueWait(15000L);
        finish();
    }

    /**
     * Set at the start of doStart; the jump event handler reads it, so it must be loaded before
     * the open task runs.
     */
    lateinit var soundScream: SoundHandle;

    class GiftUnwrapState(private val cat: Cat, gift : Gift) : Gift.GiftFlight(gift) {

        init {
            if (gift.type == 0) {
                // Only gift type 0 shifts the flight start, against the gift's direction, by a
                // distance scaled by projectionScale.
                this.startX += gift.directionSign * -131.7f * cat.projectionScale;
            }
            this.setSceneFactory {
                createGiftScene(gift)
            }
        }

        private fun createGiftScene(gift: Gift): CatUnwrapGiftScene {
            val result = CatUnwrapGiftScene(gift);
            return result;
        }
    }
}
