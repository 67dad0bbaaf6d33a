/*
 * Abstract base element holding one boolean flag, false until setFlag is called.
 */
package app.activity;

import base.BaseElement;

public abstract class BooleanFlagBase extends BaseElement {
    private boolean flag;

    public final boolean isFlag() {
        return this.flag;
    }

    public final void setFlag(boolean flag) {
        this.flag = flag;
    }
}
