/*
 * Abstract picture view that reports readiness, has an empty start hook and exposes a state
 * signal.
 */
package app.model;

import app.ui.PictureView;

import rs.core.event.Signal;

public abstract class ModelHost extends PictureView {
    public abstract boolean isReady();

    public void start() {
    }

    public final Signal stateEvent = new Signal(false, 1, null);
}
