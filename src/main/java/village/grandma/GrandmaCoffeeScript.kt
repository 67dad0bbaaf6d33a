/*
 * Coffee scene for grandma with one script part: coffee/idle, paired with 0.5.
 */
package village.grandma

import grandpa.CoffeeSceneBase

class GrandmaCoffeeScript : CoffeeSceneBase("grandma_coffee") {

	companion object {

	}

	override val scriptParts get() = arrayOf(0.5f to "coffee/idle")

}
