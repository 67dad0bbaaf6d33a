/*
 * Script step named "empty" that finishes as soon as it starts, doing no work.
 */
package app.tasks;

public final class EmptyAction extends ScriptAction {
    private final String label;

    public EmptyAction() {
        this.label = "empty";
    }

    @Override
    public void doStart() {
        finish();
    }

    @Override
    public String getName() {
        return this.label;
    }
}
