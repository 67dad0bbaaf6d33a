/*
 * Builds load tasks for .bin files and parses their bytes. The task reads and parses away from its
 * own thread, then posts the outcome back, where a parse error or a missing root part fails the
 * task.
 */
package fb

import fb.schema.Root
import platform.Platform
import resource.ResourceLocator
import rs.core.RsError
import rs.core.task.Task
import java.nio.ByteBuffer

/**
 * Reads a .bin file on the worker thread and finishes on the thread that started it. The result is
 * an [FbDisplayObject] or an [MpFbTextureAtlas], by the type asked for.
 */
class FbLoadTask(private val locator: ResourceLocator, private val type: String) : Task() {
    /**
     * Null until a parse succeeds and is delivered on the owner thread.
     */
    private var result: Any? = null

    init {
        name = "FbLoadTask, $locator"
    }

    fun getResult(): Any? = result

    fun result(): Any? = result

    override fun doStart() {
        // Captured before posting so the outcome is delivered on the starting thread, not the
        // worker.
        val owner = threadController
        Platform.getWorkerThread().post {
            val loaded = try {
                Result.success(FbLoader.parse(locator.readBytes(), type))
            } catch (e: Exception) {
                Result.failure(e)
            }
            owner.post {
                // A task that finished meanwhile ignores the late outcome instead of finishing
                // twice.
                if (isFinished) return@post
                loaded.onSuccess {
                    result = it
                    done()
                }.onFailure {
                    errorFinish(RsError("error", "$locator: ${it.message}", it))
                }
            }
        }
    }
}

object FbLoader {
    fun createLoadTask(locator: ResourceLocator, type: String): FbLoadTask = FbLoadTask(locator, type)

    fun load(locator: ResourceLocator, type: String): FbLoadTask = createLoadTask(locator, type)

    fun parse(bytes: ByteArray, type: String): Any {
        // Unknown types and a root without the asked part throw, and the task turns that into an
        // error finish.
        val root = Root.getRootAsRoot(ByteBuffer.wrap(bytes))
        return when (type) {
            "FbDisplayObject" -> FbDisplayObject(checkNotNull(root.displayObject()) { "no display object" })
            "FbTextureAtlas" -> MpFbTextureAtlas(checkNotNull(root.textureAtlas()) { "no texture atlas" })
            else -> throw IllegalArgumentException("unknown type $type")
        }
    }
}
