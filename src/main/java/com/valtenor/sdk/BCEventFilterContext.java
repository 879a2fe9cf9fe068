/*
 * A mutable holder passed through a filter chain. Filters read and replace the beacon list, look
 * up sites by ID, move the trigger state and fill in the event. The counts and timestamps can only
 * be written here.
 */
package com.valtenor.sdk;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * What TriggerEvaluator hands from filter to filter: the beacons still in play, the sites by ID,
 * the trigger state, the event being built and the trigger's counts so far.
 */
public class BCEventFilterContext {

  /**
   * The setter keeps the given list as is, without copying. The wildcard accepts lists of BCBeacon
   * or of a subclass.
   */
  private List<? extends BCBeacon> beaconsToFilter;
  private Map<String, BCSiteInternal> siteForSiteID;
  /**
   * Each new context starts INCOMPLETE until a filter changes the state.
   */
  private BCTriggeredEvent.BCTriggerState triggerState = BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE;
  private BCEvent event;
  private Date firstTriggeredAt;
  private Date lastTriggeredAt;
  private int triggeredCount;

  public List<? extends BCBeacon> getBeaconsToFilter() {
    return beaconsToFilter;
  }

  public void setBeaconsToFilter(List<? extends BCBeacon> beaconsToFilter) {
    this.beaconsToFilter = beaconsToFilter;
  }

  public BCSiteInternal getSiteForSiteID(String siteID) {
    // Throws NullPointerException if setSiteForSiteID was never called, and returns null for an
    // unknown site ID.
    return siteForSiteID.get(siteID);
  }

  public void setSiteForSiteID(Map<String, BCSiteInternal> siteForSiteID) {
    this.siteForSiteID = siteForSiteID;
  }

  public BCTriggeredEvent.BCTriggerState getTriggerState() {
    return triggerState;
  }

  public void setTriggerState(BCTriggeredEvent.BCTriggerState triggerState) {
    this.triggerState = triggerState;
  }

  public BCEvent getEvent() {
    return event;
  }

  public void setEvent(BCEvent event) {
    this.event = event;
  }

  public void setFirstTriggeredAt(Date firstTriggeredAt) {
    this.firstTriggeredAt = firstTriggeredAt;
  }

  public void setLastTriggeredAt(Date lastTriggeredAt) {
    this.lastTriggeredAt = lastTriggeredAt;
  }

  public void setTriggeredCount(int triggeredCount) {
    this.triggeredCount = triggeredCount;
  }
}
