/*
 * Script step that ends the script's controller on start, and ends the script itself too when its
 * autoFinish flag is set; its name is always "finish".
 */
package app.actions;

import app.tasks.ScriptAction;

public class FinishAction extends ScriptAction {
    private final String label;
    private boolean finished;

    public FinishAction() {
        this.label = "finish";
    }

    @Override
    public void doStart() {
        getScript().getController().finish();
        if (getScript().autoFinish) {
            getScript().finish();
        }
    }

    @Override
    public void doTick(float f) {
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    @Override
    public void finish() {
        super.finish();
        // Only when setFinished(true) was called beforehand does finishing also hide, disable and
        // park the arena actor, and this runs after the base finish.
        if (this.finished) {
            getScript().getArenaActor().setVisible(false);
            getScript().getArenaActor().setInteractive(false);
            getScript().getArenaActor().setParked(true);
        }
    }

    @Override
    public String getName() {
        return this.label;
    }
}
