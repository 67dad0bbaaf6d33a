package sound

/**
 * The sounds a part of a landscape plays, made through [manager]: [load] gives a sound by path
 * and remembers it, [preload] prepares all the remembered ones ahead of their first play.
 */
class SoundBank(private val manager: SoundManager) {
    private val sounds = LinkedHashMap<String, Sound>()

    fun load(path: String): Sound = sounds.getOrPut(path) { manager.getSound(path) }

    fun preload() {
        for (sound in sounds.values) sound.prepare()
    }
}

/**
 * Makes the sound objects of a landscape part.
 */
object SoundFactory {
    fun create(manager: SoundManager): SoundBank = SoundBank(manager)

    /**
     * The sound at [path] played through [manager].
     */
    fun create(manager: SoundManager, path: String): Sound = manager.getSound(path)
}
