package app.actions;

import kotlin.Unit;

public final class WaitExternalControlRelease extends ScriptArenaActor {
    public WaitExternalControlRelease() {
        super("wait_external_control_release");
    }

    /**
     * Ignores isOn and rereads the current value, finishing once external control is off.
     */
    private static final Unit checkExternalControl(WaitExternalControlRelease this_, boolean isOn) {
        if (!(Boolean) this_.getArenaActor().getExternalControl().getValue()) {
            this_.finish();
        }
        return Unit.INSTANCE;
    }

    @Override
    protected void doFinish() {
        // Control is released only on cancellation; a normal finish keeps it.
        if (cancelled) {
            getArenaActor().releaseControl();
        }
    }

    @Override
    protected void doStart() {
        // If control is already off at start, the action finishes immediately.
        if (!(Boolean) getArenaActor().getExternalControl().getValue()) {
            finish();
        }
        getArenaActor().getExternalControl().addListener(value -> checkExternalControl(this, (Boolean) value));
    }
}
