package com.cydanix.tracker.queue;

import java.io.IOException;

/**
 * A first-in, first-out queue of byte entries kept on disk, as EventDispatcher uses it.
 */
public abstract class AbsQueueFile {

    public abstract void add(byte[] data) throws IOException;

    public abstract boolean isEmpty();

    /**
     * The oldest entry, left in the queue; null when the queue is empty.
     */
    public abstract byte[] peek() throws IOException;

    public abstract void remove() throws IOException;

    public abstract int size();
}
