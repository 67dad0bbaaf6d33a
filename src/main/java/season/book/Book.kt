package season.book

import app.landscape.tasks.AbstractLandscapeTask
import rs.core.task.Task
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A landscape's season book: the season's sprite tree from the landscape's folder.
 */
class Book : SpriteTreeSeasonBook("book") {
    /**
     * The part that shows [book] at ([x], [y]) of a landscape [width] units wide.
     */
    private class Part(private val book: Book, private val x: Float, private val y: Float, private val width: Float) : AbstractLandscapeTask("book") {
        private val container = DisplayObjectContainer()

        override fun doInit() {
            book.landscape = landscape
        }

        override fun doCreatePreloadTask(): Task? = book.createPreloadTask()

        override fun doAttach() {
            val unit = landscape.pixelWidth / width
            container.x = x * unit
            container.y = y * unit
            getContainer().addChild(container)
            book.attach(container)
        }

        override fun doDetach() {
            book.detach()
            getContainer().removeChild(container)
        }

        override fun doDispose() {
            book.dispose()
        }
    }

    companion object {
        /**
         * Adds the season book of [landscape], [width] units wide, at ([x], [y]).
         */
        fun place(landscape: app.newyear.Landscape, x: Float, y: Float, width: Float) {
            landscape.addItem(Part(Book(), x, y, width))
        }
    }
}
