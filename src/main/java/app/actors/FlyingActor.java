/*
 * Exclusive actor script whose start runs prepare and then the placement, with no work on finish
 * or cancel.
 */
package app.actors;

import spine.actor.SpineActor;

import orient.Directions;

import geom.Vec2;

import scripts.MoveScript;

import app.actions.ScriptArenaActor;

public final class FlyingActor extends ActorScript {
    public FlyingActor() {
        setExclusive(true);
    }

    // Puts the character off stage and starts its walk to the target.
    private final void placeActor() {
        SpineActor.resetPose(getCharacter(), 0, 1, null);
        setPhase(2);
        // X is the facing sign times -400, so a character facing the positive side starts at -400;
        // z is taken from the landscape bounds' x.
        getCharacter().setWorldPositionXZ(new Vec2(Directions.toSign(getCharacter().getDirection()) * (-400.0f),
                getScene().getLandscape().getBounds().getX()));
        getCharacter().setMoving(false);
        // The move ends at x -200 on the target's current z, running and direct, and is run as a
        // child script.
        MoveScript action = new MoveScript(new Vec2(-200.0f, getTarget().getWorldZ()));
        action.setRun(true);
        action.setDirect(true);
        ScriptArenaActor.runScript(this, action, null, 2, null);
    }

    @Override
    protected void doFinish() {
    }

    @Override
    protected void doStart() {
        prepare();
        placeActor();
    }

    @Override
    protected void doCancel() {
    }
}
