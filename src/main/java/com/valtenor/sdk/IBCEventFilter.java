package com.valtenor.sdk;

import java.util.List;

/**
 * One step of a trigger: gets the context and returns the beacons that pass.
 */
public interface IBCEventFilter {

  List<? extends BCBeacon> filterBeaconsForEvent(BCEventFilterContext context);
}
