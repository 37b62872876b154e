/*
 * A cancel flag that one thread raises and another polls; volatile makes the raise visible to the
 * polling thread.
 */
package com.pelberia.Trumpsong;

public class CancellableTask implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
