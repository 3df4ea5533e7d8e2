package com.cydanix.tracker.queue;

import java.io.File;
import java.io.IOException;

/**
 * The queue in one file, kept by tape's QueueFile; it throws IOException when the file cannot be
 * opened or is corrupt.
 */
public class QueueFile extends AbsQueueFile {

    private final com.squareup.tape.QueueFile mQueueFile;

    public QueueFile(File file) throws IOException {
        mQueueFile = new com.squareup.tape.QueueFile(file);
    }

    @Override
    public void add(byte[] data) throws IOException {
        mQueueFile.add(data);
    }

    @Override
    public boolean isEmpty() {
        return mQueueFile.isEmpty();
    }

    @Override
    public byte[] peek() throws IOException {
        return mQueueFile.peek();
    }

    @Override
    public void remove() throws IOException {
        mQueueFile.remove();
    }

    @Override
    public int size() {
        return mQueueFile.size();
    }
}
