/*
 * Base for a digest's internal state objects, which subclasses can clone or copy into another
 * state object.
 */
package app;

abstract class DigestState {
    private final Digest engine;

    public abstract Object clone();

    public abstract void copyInto(DigestState target);

    DigestState(Digest engine) {
        super();
        this.engine = engine;
    }
}
