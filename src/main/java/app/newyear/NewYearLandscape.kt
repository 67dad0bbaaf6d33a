/*
 * Sets up a New Year landscape. The constructor places a book and adds two 310-wide garlands and a
 * clock as items. buildScene then wires named rooms together and puts two doors into room w14. The
 * door properties are lateinit and are only assigned in buildScene, so reading door1 or door2
 * before it runs throws.
 */
package app.newyear

import house.rooms.RoomLink
import geom.Vector2
import season.book.Book
import decoration.Garland as GarlandSprite

class NewYearLandscape(path: String) : Landscape(path, 310f) {
    lateinit var door1: Door
    lateinit var door2: Door

    init {
        Book.place(this, 228f, 6f, landscapeWidth())

        val garlandStatic = GarlandSprite("garlandStatic").apply {
            width = 310f
            layer = 2
        }
        addItem(garlandStatic)

        // Same width as the static garland, but on layer 4 and swinging with an amount of 0.5,
        // while the static one sits on layer 2.
        val garland = GarlandSprite("garland").apply {
            width = 310f
            layer = 4
            swingAmount = 0.5f
        }
        addItem(garland)

        val clock = Clock("clock", 310f)
        addItem(clock)
    }

    override fun buildScene() {
        val layout = vm().layout()
        val room1 = layout.createRoom("w1")
        // The link to w2 is added as a child of room w1 rather than through connect.
        room1.addChild(RoomLink(room1, "w2"))
        layout.createRoom("w3")
        layout.getRoom("w4")
        layout.connect(layout.getRoom("w5"), "w6")
        val room7 = layout.getRoom("w7")
        layout.connect(room7, "w8")
        layout.connect(room7, "w9")
        layout.connect(layout.getRoom("w10"), "w11")
        layout.connect(layout.getRoom("w12"), "w13")
        val room14 = layout.getRoom("w14")
        val door1 = Door(room14, "door1").also {
            this.door1 = it
            it.openSound = "door_open-02"
            it.closeSound = "door_close-01"
            // Positions are multiplied by scale(), so both doors share y 1030 and sit 42 units
            // apart before scaling.
            it.setPosition(Vector2(552 * scale(), 1030 * scale()))
            it.renderOrder = 8
            it.controller().state = 2
            room14.addChild(it)
        }
        val door2 = Door(room14, "door2").also {
            this.door2 = it
            it.openSound = "door_open-02"
            it.closeSound = "door_close-01"
            it.setPosition(Vector2(594 * scale(), 1030 * scale()))
            it.renderOrder = 4
            it.controller().speed = 120f
            it.controller().state = 2
            room14.addChild(it)
        }
        layout.connect(layout.getRoom("w15"), "w16")
    }
}
