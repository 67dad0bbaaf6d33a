/*
 * atlasBin and treeBin each build one FlatBufferBuilder whose Root table holds either a texture
 * atlas or a display-object tree, and write the finished bytes to the file. writeNode walks the
 * Node tree depth-first so that every child is finished before its parent. runUntil is the wait
 * loop the load tests call after start().
 */
package testutil

import com.google.flatbuffers.FlatBufferBuilder
import fb.schema.AtlasRegion
import fb.schema.DisplayObject
import fb.schema.Region
import fb.schema.Root
import fb.schema.TextureAtlas
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * Writes the files the loaders read, and runs the main looper while work on other threads ends.
 */
object TestFiles {
    fun png(file: File, width: Int, height: Int) {
        // A blank ARGB image of the given size; the tests read only its dimensions.
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file)
    }

    /**
     * Frames as (name, x, y, width, height).
     */
    fun atlasBin(file: File, frames: List<List<String>>) {
        val b = FlatBufferBuilder()
        // All five values are written as strings, in the order name, x, y, width, height, which
        // lets a test pass sizes that are not numbers.
        val regions = frames.map { f ->
            AtlasRegion.createAtlasRegion(
                b, b.createString(f[0]), b.createString(f[1]), b.createString(f[2]),
                b.createString(f[3]), b.createString(f[4]), 0, 0
            )
        }
        // The vector is built from offsets that are already finished, before the Root table is
        // started.
        val atlas = TextureAtlas.createTextureAtlas(b, TextureAtlas.createRegionsVector(b, regions.toIntArray()))
        Root.startRoot(b)
        Root.addTextureAtlas(b, atlas)
        // sizedByteArray returns only the bytes of the finished buffer.
        b.finish(Root.endRoot(b))
        file.writeBytes(b.sizedByteArray())
    }

    /**
     * One display object to write; type, region and the index flag are written only when given.
     */
    class Node(
        val name: String,
        val type: String? = null,
        val x: Float = 0f,
        val y: Float = 0f,
        val region: FloatArray? = null,
        val indexed: Boolean = false,
        val children: List<Node> = emptyList(),
    )

    fun treeBin(file: File, root: Node) {
        val b = FlatBufferBuilder()
        val rootOffset = writeNode(b, root)
        Root.startRoot(b)
        Root.addDisplayObject(b, rootOffset)
        b.finish(Root.endRoot(b))
        file.writeBytes(b.sizedByteArray())
    }

    private fun writeNode(b: FlatBufferBuilder, node: Node): Int {
        // Children are written first because a flatbuffer table can refer only to objects already
        // finished, and nothing can be created while a table is open.
        val children = node.children.map { writeNode(b, it) }.toIntArray()
        val childrenVector = DisplayObject.createChildrenVector(b, children)
        val name = b.createString(node.name)
        // 0 means no offset here, and each optional add below is skipped when its offset is 0.
        val type = node.type?.let { b.createString(it) } ?: 0
        // The index flag is stored as the string "true", and only for indexed nodes.
        val flag = if (node.indexed) b.createString("true") else 0
        // The four floats are passed in array order.
        val region = node.region?.let { Region.createRegion(b, it[0], it[1], it[2], it[3]) } ?: 0
        DisplayObject.startDisplayObject(b)
        DisplayObject.addName(b, name)
        if (type != 0) DisplayObject.addType(b, type)
        DisplayObject.addX(b, node.x)
        DisplayObject.addY(b, node.y)
        if (flag != 0) DisplayObject.addIndexFlag(b, flag)
        if (region != 0) DisplayObject.addRegion(b, region)
        DisplayObject.addChildren(b, childrenVector)
        return DisplayObject.endDisplayObject(b)
    }

    /**
     * Idles the main looper between checks so that callbacks posted by background work can run,
     * and fails with "timed out" after timeoutMs, 5000 ms by default.
     */
    fun runUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // The deadline is checked only while the condition is false, so a condition that is
            // already true returns at once.
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper()
            // A short sleep gives other threads time between idles.
            Thread.sleep(5)
        }
    }
}
