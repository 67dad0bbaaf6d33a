package village.grandma

import app.actions.FinishAction
import grandpa.SlideSceneBase
import grandpa.getWaypoints
import grandpa.point
import moves.IdleScript

/**
 * Grandma's test scene: she stands at spot 2, then slides 200 units along her level's ground and
 * back, and the scene ends.
 */
class TestGrandmaScript : SlideSceneBase("grandma_test") {
    override fun onEnter() {
        getScriptActor().setWorldPositionXZ(getWaypoints().point(2).position())
        addScript(IdleScript())
        addScript(getLevelInfoActor())
        addScript(FinishAction())
    }
}
