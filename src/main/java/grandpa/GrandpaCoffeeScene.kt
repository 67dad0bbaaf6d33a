/*
 * Gives the grandpa coffee scene its script parts: four coffee animations, each paired with 0.5
 * except the sniff at 0.1.
 */
package grandpa

class GrandpaCoffeeScene: CoffeeSceneBase("grandpa_coffee") {
    override val scriptParts: Array<Pair<Float, String>>
        get() = arrayOf(
            0.5f to "coffee/idle",
            0.5f to "coffee/idle2",
            0.1f to "coffee/idle_sniff",
            0.5f to "coffee/idle_eat_snack"
        )

    companion object
}
