package com.pelberia.Trumpsong;

/**
 * A piece of work that another thread can ask to stop.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
