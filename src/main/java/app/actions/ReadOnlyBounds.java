/*
 * A live view of an arena actor's bounds that cannot be written: each getter reads the owner's
 * current bounds on every call and multiplies them by its z-scale, and each setter throws.
 */
package app.actions;

import rs.lib.mp.pixi.Box;

public final class ReadOnlyBounds extends Box {
    final ArenaActor owner;

    ReadOnlyBounds(ArenaActor owner) {
        this.owner = owner;
    }

    @Override
    public void setX(float v) {
        throw new IllegalStateException("Read only");
    }

    @Override
    public void setY(float v) {
        throw new IllegalStateException("Read only");
    }

    @Override
    public void setWidth(float v) {
        throw new IllegalStateException("Read only");
    }

    @Override
    public void setHeight(float v) {
        throw new IllegalStateException("Read only");
    }

    @Override
    public float getWidth() {
        return owner.getBounds().getWidth() * owner.getZScale();
    }

    @Override
    public float getHeight() {
        return owner.getBounds().getHeight() * owner.getZScale();
    }

    @Override
    public float getX() {
        // Uses the mirrored x whenever the actor faces away from its default direction; for
        // example, bounds x 10 at z-scale 2 gives 20 while facing the default way.
        return (owner.getDirection() != owner.getDefaultDirection() ? owner.getBounds().getMirroredX() : owner.getBounds().getX()) * owner.getZScale();
    }

    @Override
    public float getY() {
        // Direction 3 selects the alternate y instead of the plain one.
        return (owner.getDirection() == 3 ? owner.getBounds().getAltY() : owner.getBounds().getY()) * owner.getZScale();
    }
}
