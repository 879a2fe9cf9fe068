/*
 * A mutable record of a fired event. It holds the event's identity, where it happened (site,
 * beacon, category and map position), the signal (RSSI and accuracy) and timing (start, end, and
 * whether each happened in the background). Every field has a plain getter and setter with no
 * checks.
 */
package com.valtenor.sdk;

import java.util.Date;

/**
 * An event a trigger fires: its identity, and where and when it happened.
 * Fields left null are filled by TriggerEvaluator from the first beacon that passed the filters.
 */
public class BCEvent {

  /**
   * eventID, eventIdentifier and eventName are separate fields, each set on its own.
   */
  private String eventID;
  private String eventIdentifier;
  private String eventName;
  private String siteID;
  private String siteName;
  private String beaconID;
  private String beaconName;
  private String categoryID;
  private String categoryName;
  /**
   * The boxed Integer and Double allow null, which means the value has not been filled.
   */
  private Integer rssi;
  private Double accuracy;
  /**
   * beganAt and endedAt are independent; nothing checks that the end falls after the start.
   */
  private Date beganAt;
  private Date endedAt;
  /**
   * mapID names the map on which mapX and mapY place the event.
   */
  private String mapID;
  private Double mapX;
  private Double mapY;
  /**
   * Boolean rather than boolean, so null can stand for not known yet, separate from true and
   * false.
   */
  private Boolean beganInBackground;
  private Boolean endedInBackground;

  public String getEventID() {
    return eventID;
  }

  public void setEventID(String eventID) {
    this.eventID = eventID;
  }

  public String getEventIdentifier() {
    return eventIdentifier;
  }

  public void setEventIdentifier(String eventIdentifier) {
    this.eventIdentifier = eventIdentifier;
  }

  public String getEventName() {
    return eventName;
  }

  public void setEventName(String eventName) {
    this.eventName = eventName;
  }

  public String getSiteID() {
    return siteID;
  }

  public void setSiteID(String siteID) {
    this.siteID = siteID;
  }

  public String getSiteName() {
    return siteName;
  }

  public void setSiteName(String siteName) {
    this.siteName = siteName;
  }

  public String getBeaconID() {
    return beaconID;
  }

  public void setBeaconID(String beaconID) {
    this.beaconID = beaconID;
  }

  public String getBeaconName() {
    return beaconName;
  }

  public void setBeaconName(String beaconName) {
    this.beaconName = beaconName;
  }

  public String getCategoryID() {
    return categoryID;
  }

  public void setCategoryID(String categoryID) {
    this.categoryID = categoryID;
  }

  public String getCategoryName() {
    return categoryName;
  }

  public void setCategoryName(String categoryName) {
    this.categoryName = categoryName;
  }

  public Integer getRSSI() {
    return rssi;
  }

  public void setRSSI(Integer rssi) {
    this.rssi = rssi;
  }

  public Double getAccuracy() {
    return accuracy;
  }

  public void setAccuracy(Double accuracy) {
    this.accuracy = accuracy;
  }

  public Date getBeganAt() {
    return beganAt;
  }

  public void setBeganAt(Date beganAt) {
    this.beganAt = beganAt;
  }

  public Date getEndedAt() {
    return endedAt;
  }

  public void setEndedAt(Date endedAt) {
    this.endedAt = endedAt;
  }

  public String getMapID() {
    return mapID;
  }

  public void setMapID(String mapID) {
    this.mapID = mapID;
  }

  public Double getMapX() {
    return mapX;
  }

  public void setMapX(Double mapX) {
    this.mapX = mapX;
  }

  public Double getMapY() {
    return mapY;
  }

  public void setMapY(Double mapY) {
    this.mapY = mapY;
  }

  public Boolean getBeganInBackground() {
    return beganInBackground;
  }

  public void setBeganInBackground(Boolean beganInBackground) {
    this.beganInBackground = beganInBackground;
  }

  public Boolean getEndedInBackground() {
    return endedInBackground;
  }

  public void setEndedInBackground(Boolean endedInBackground) {
    this.endedInBackground = endedInBackground;
  }
}
