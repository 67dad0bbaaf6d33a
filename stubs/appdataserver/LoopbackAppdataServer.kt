/*
 * Stands in for the appdata server (the "appdata" server of store.StoreConfig), from which the app
 * downloads season sprite trees and textures. A small HTTP server on 127.0.0.1 that makes every
 * answer from the request path:
 *   GET /landscape/LANDSCAPE/SEASON_VERSION.zip -> a zip of SEASON.png (a solid image) and SEASON.bin
 *       (a FlatBuffers sprite tree of fb.schema: a container named SEASON with an indexed image
 *       "ground" covering the image), the colour computed from the landscape, season and version
 *   GET /ANY/PATH/NAME.png                       -> a solid PNG; its side is the first number in the
 *       path (such as "flag/256/fr.png" -> 256), else 32; the colour computed from the path
 * Anything else is 404. Point the app at it with StoreConfig.setServerUrl("appdata", server.url).
 */
package appdataserver

import com.google.flatbuffers.FlatBufferBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import fb.schema.DisplayObject
import fb.schema.Region
import fb.schema.Root
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

class LoopbackAppdataServer {
    private var server: HttpServer? = null

    /**
     * The base URL, such as "http://127.0.0.1:PORT"; the server must be started.
     */
    val url: String
        get() = "http://127.0.0.1:" + checkNotNull(server) { "not started" }.address.port

    /**
     * Paths asked for so far.
     */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    fun start(): LoopbackAppdataServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { answer(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        exchange.use { e ->
            val path = e.requestURI.path
            requests.add(path)
            val zip = ZIP_PATH.matchEntire(path)
            val (body, type) = when {
                zip != null -> seasonZip(zip.groupValues[1], zip.groupValues[2], zip.groupValues[3].toInt()) to "application/zip"
                path.endsWith(".png") && path.length > 5 -> png(colorOf(path), sideOf(path), sideOf(path)) to "image/png"
                else -> null to "text/plain"
            }
            val bytes = body ?: "not found".toByteArray()
            e.responseHeaders.add("Content-Type", type)
            e.sendResponseHeaders(if (body != null) 200 else 404, bytes.size.toLong())
            e.responseBody.write(bytes)
        }
    }

    private fun seasonZip(landscape: String, season: String, version: Int): ByteArray {
        val width = 64
        val height = 32
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("$season.png"))
            zip.write(png(colorOf("$landscape/$season/$version"), width, height))
            zip.closeEntry()
            zip.putNextEntry(ZipEntry("$season.bin"))
            zip.write(spriteTree(season, width.toFloat(), height.toFloat()))
            zip.closeEntry()
        }
        return out.toByteArray()
    }

    /**
     * A tree: container SEASON holding the indexed image "ground" of the whole texture.
     */
    private fun spriteTree(season: String, width: Float, height: Float): ByteArray {
        val b = FlatBufferBuilder()
        // x and y of 0 must be written: the reader takes a missing x for none.
        b.forceDefaults(true)
        val groundName = b.createString("ground")
        val imageType = b.createString("image")
        val flag = b.createString("true")
        val region = Region.createRegion(b, 0f, 0f, width, height)
        DisplayObject.startDisplayObject(b)
        DisplayObject.addName(b, groundName)
        DisplayObject.addType(b, imageType)
        DisplayObject.addX(b, 0f)
        DisplayObject.addY(b, 0f)
        DisplayObject.addIndexFlag(b, flag)
        DisplayObject.addRegion(b, region)
        val ground = DisplayObject.endDisplayObject(b)
        val children = DisplayObject.createChildrenVector(b, intArrayOf(ground))
        val rootName = b.createString(season)
        DisplayObject.startDisplayObject(b)
        DisplayObject.addName(b, rootName)
        DisplayObject.addChildren(b, children)
        val root = DisplayObject.endDisplayObject(b)
        Root.startRoot(b)
        Root.addDisplayObject(b, root)
        b.finish(Root.endRoot(b))
        return b.sizedByteArray()
    }

    private fun png(rgb: Int, width: Int, height: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val argb = rgb or (0xff shl 24)
        for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, argb)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return out.toByteArray()
    }

    private fun colorOf(key: String): Int = key.hashCode() and 0xffffff

    private fun sideOf(path: String): Int =
        path.split('/').firstNotNullOfOrNull { it.toIntOrNull() }?.coerceIn(1, 512) ?: 32

    companion object {
        private val ZIP_PATH = Regex("/landscape/([A-Za-z0-9_.-]+)/([a-z]+)_([0-9]+)\\.zip")
    }
}
