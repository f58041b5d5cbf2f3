/*
 * Namespace for payload types; the private constructor keeps the class itself from being created.
 */
package analytics.upload;

/** Payload holders of queued events. */
public final class Callbacks {
    private Callbacks() {
    }

    /** The data of one event, read when its batch is built. */
    public interface Callback {
        Object getValue();
    }
}
