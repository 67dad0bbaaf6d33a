/*
 * Maps each Human to its bench animation name, with no else branch.
 */
package app.scene

object BenchAnimations {
    fun benchAnimationFor(human: Human) = when (human) {
        Human.GRANDMA -> "grandma_bench"
        Human.GRANDPA -> "grandpa_bench"
    }
}
