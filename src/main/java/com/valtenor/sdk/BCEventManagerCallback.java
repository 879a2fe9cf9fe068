package com.valtenor.sdk;

/**
 * Callback of the event manager; TriggerEvaluator holds a weak reference to it.
 */
public interface BCEventManagerCallback {
}
