/*
 * Script step that ends once the arena actor's external-control value is false, either at start or
 * on a later change of that value.
 */
package app.actions;

import kotlin.Unit;
import rs.core.event.EventListener;

public final class WaitExternalControlRelease extends ScriptArenaActor {
    private final EventListener<Boolean> listener = value -> checkExternalControl(this, value);

    public WaitExternalControlRelease() {
        super("wait_external_control_release");
    }

    /**
     * Ignores the value it is passed and rereads the current one, so it finishes the step only
     * when that value is false.
     */
    private static final Unit checkExternalControl(WaitExternalControlRelease this_, boolean isOn) {
        if (!(Boolean) this_.getArenaActor().getExternalControl().getValue()) {
            this_.finish();
        }
        return Unit.INSTANCE;
    }

    @Override
    protected void doFinish() {
        // Removing the listener stops later changes from finishing the step again; a cancelled
        // wait also releases the actor's control.
        getArenaActor().getExternalControl().getOnChange().remove(listener);
        if (cancelled) {
            getArenaActor().releaseControl();
        }
    }

    @Override
    protected void doStart() {
        getArenaActor().getExternalControl().addListener(listener);
        if (!(Boolean) getArenaActor().getExternalControl().getValue()) {
            finish();
        }
    }
}
