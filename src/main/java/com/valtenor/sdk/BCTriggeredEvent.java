/*
 * A mutable holder filled through setters. It carries the trigger state, the first and last
 * trigger times, the trigger count, the event and the micro location left by the filters. The
 * class computes none of these values itself.
 */
package com.valtenor.sdk;

import java.util.Date;

/**
 * What TriggerEvaluator.evaluate returns: the state and, once triggered, the event and its counts.
 */
public class BCTriggeredEvent {

  public enum BCTriggerState {
    BC_TRIGGER_STATE_EXPIRED,
    BC_TRIGGER_STATE_INCOMPLETE,
    BC_TRIGGER_STATE_TRIGGERED
  }

  /**
   * Null until setTriggerState is called, because no constructor gives it a default.
   */
  private BCTriggerState triggerState;
  private Date firstTriggeredAt;
  private Date lastTriggeredAt;
  /**
   * Starts at 0 and changes only through setTriggeredCount.
   */
  private int triggeredCount;
  /**
   * Stays null unless a caller sets it, as do the dates and the event.
   */
  private BCMicroLocation filteredMicroLocation;
  private BCEvent event;

  public BCTriggerState getTriggerState() {
    return triggerState;
  }

  public void setTriggerState(BCTriggerState triggerState) {
    this.triggerState = triggerState;
  }

  public Date getFirstTriggeredAt() {
    return firstTriggeredAt;
  }

  public void setFirstTriggeredAt(Date firstTriggeredAt) {
    this.firstTriggeredAt = firstTriggeredAt;
  }

  public Date getLastTriggeredAt() {
    return lastTriggeredAt;
  }

  public void setLastTriggeredAt(Date lastTriggeredAt) {
    this.lastTriggeredAt = lastTriggeredAt;
  }

  public int getTriggeredCount() {
    return triggeredCount;
  }

  public void setTriggeredCount(int triggeredCount) {
    this.triggeredCount = triggeredCount;
  }

  public BCMicroLocation getFilteredMicroLocation() {
    return filteredMicroLocation;
  }

  public void setFilteredMicroLocation(BCMicroLocation filteredMicroLocation) {
    this.filteredMicroLocation = filteredMicroLocation;
  }

  public BCEvent getEvent() {
    return event;
  }

  public void setEvent(BCEvent event) {
    this.event = event;
  }
}
