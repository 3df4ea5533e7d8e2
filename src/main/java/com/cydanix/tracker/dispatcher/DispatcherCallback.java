package com.cydanix.tracker.dispatcher;

/**
 * Told by DispatchTaskWrapper how sending one batch ended.
 */
public interface DispatcherCallback {

    void onSuccess();

    void onError(Exception e);
}
