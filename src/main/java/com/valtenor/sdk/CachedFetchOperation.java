package com.valtenor.sdk;

import java.util.concurrent.Executor;

/**
 * A fetch whose answer the caller saves to its cache. execute sends it on the given executor, or
 * on OperationExecutor.EXECUTOR when that is null, and answers the given callback.
 */
class CachedFetchOperation extends OperationRequest {
    public void execute(OperationCallback callback, Executor executor) {
        setCallback(callback);
        if (executor != null) {
            executor.execute(this);
        } else {
            OperationExecutor.EXECUTOR.execute(this);
        }
    }
}
