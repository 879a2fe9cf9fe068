package com.valtenor.sdk;

/**
 * A filter that decides whether it still runs once no beacons remain.
 */
public abstract class BCEventFilter implements IBCEventFilter {

  public abstract boolean shouldApplyFilterWhenNoBeaconsRemaining();
}
