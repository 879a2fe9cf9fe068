/*
 * Holds how often a trigger fired and when it first and last fired. It is a plain mutable bean.
 */
package com.valtenor.sdk;

import java.util.Date;

public class BCEventSummary {

  /**
   * Defaults to 0, and both dates stay null until they are set.
   */
  private int triggeredCount;
  private Date firstTriggeredAt;
  private Date lastTriggeredAt;

  public int getTriggeredCount() {
    return triggeredCount;
  }

  public void setTriggeredCount(int triggeredCount) {
    this.triggeredCount = triggeredCount;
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
}
