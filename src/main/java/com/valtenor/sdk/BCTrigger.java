/*
 * Holds a trigger's definition as read-only values: its repeat count, its validity window, the
 * event it names and its filters. It has getters only and no setters.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BCTrigger {

  private int repeatCount;
  private Date expiresAt;
  private Date validFrom;
  private String eventIdentifier;
  private String eventName;
  /**
   * Starts as an empty list, so a trigger with no filters gives an empty list rather than null.
   */
  private List<IBCEventFilter> filters = new ArrayList<>();

  public int getRepeatCount() {
    return repeatCount;
  }

  public Date getExpiresAt() {
    return expiresAt;
  }

  public Date getValidFrom() {
    return validFrom;
  }

  public String getEventIdentifier() {
    return eventIdentifier;
  }

  public String getEventName() {
    return eventName;
  }

  public List<IBCEventFilter> getFilters() {
    return filters;
  }
}
