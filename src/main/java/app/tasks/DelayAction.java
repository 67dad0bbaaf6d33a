/*
 * Script step that counts a millisecond delay down on each tick and finishes once it reaches zero
 * or below. Skipping ends it at once.
 */
package app.tasks;

public final class DelayAction extends ScriptAction {
    private final String label;
    private long remainingMs;

    public DelayAction(long ms) {
        this.remainingMs = ms;
        this.label = "delay(" + ms + "ms)";
    }

    @Override
    public void doStart() {
    }

    @Override
    public void doTick(float f) {
        // Each tick counts down at most 50 ms, scaled by the script speed.
        if ((this.remainingMs -= Math.min(50, (int) (f * getScript().getSpeedFactor() * 1000))) <= 0L) {
            finish();
        }
    }

    @Override
    public String getName() {
        return this.label;
    }

    @Override
    public void skip() {
        super.skip();
        this.remainingMs = 0L;
        finish();
    }
}
