package flow

import app.tasks.ScriptAction

/**
 * A step holding the sound steps [sounds] of a scene part (e.g. the pig's flight up): it plays
 * them one after another, once when [playOnce] is set, else again and again until it is skipped.
 * With [setInterrupt] set the sound playing when it is skipped is cut off at once.
 */
class SoundTaskHolder(private vararg val sounds: ScriptAction) : ScriptAction() {
    var playOnce = false

    private var interrupt = false
    private var index = 0
    private var current: ScriptAction? = null

    fun setInterrupt(value: Boolean) {
        interrupt = value
    }

    override fun doStart() {
        index = 0
        next()
    }

    private fun next() {
        if (sounds.isEmpty() || (playOnce && index >= sounds.size)) {
            finish()
            return
        }
        val sound = sounds[index % sounds.size]
        index++
        current = sound
        SoundRunner(this, sound).start(script)
    }

    override fun doTick(f: Float) {
        current?.tick(f)
    }

    override fun skip() {
        super.skip()
        if (interrupt) current?.skip()
        current = null
        finish()
    }

    /**
     * Runs one sound step in a script of its own, so its end moves the holder on.
     */
    private class SoundRunner(private val holder: SoundTaskHolder, private val sound: ScriptAction) : script.Script() {
        fun start(owner: script.Script) {
            actor = owner.actor
            add(sound)
            onFinishSignal.addOnce { _: Any? -> if (!holder.isFinished && holder.current === sound) holder.next() }
            start()
        }
    }
}
