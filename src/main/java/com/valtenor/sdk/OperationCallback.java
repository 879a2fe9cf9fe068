package com.valtenor.sdk;

import android.os.Bundle;

/**
 * Receives the answer of an OperationRequest, on the thread that sent it.
 */
public interface OperationCallback {
    void onSuccess(BCOperation operation, Bundle bundle);

    void onProgress(BCOperation operation, Bundle bundle);

    void onFailure(BCOperation operation, BCError error);
}
