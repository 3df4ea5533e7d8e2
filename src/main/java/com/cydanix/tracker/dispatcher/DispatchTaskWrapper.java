/*
 * Adapts a Callable to Runnable for an Executor. onSuccess runs only when call() returns normally,
 * and onError receives any Exception thrown inside the try, including one from onSuccess.
 */
package com.cydanix.tracker.dispatcher;

import java.util.concurrent.Callable;

public class DispatchTaskWrapper implements Runnable{

    private Callable<Void> mTask;
    private DispatcherCallback mCallback;

    public DispatchTaskWrapper(Callable<Void> task, DispatcherCallback callback) {
        mTask = task;
        mCallback = callback;
    }

    @Override
    public void run() {
        try {
            mTask.call();
            mCallback.onSuccess();
        } catch (Exception e) {
            mCallback.onError(e);
        }
    }
}
