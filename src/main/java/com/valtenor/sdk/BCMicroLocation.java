package com.valtenor.sdk;

import java.util.List;
import java.util.Set;

/**
 * The sites and beacons a triggered event was filtered down to.
 */
public class BCMicroLocation {

  private final Set<BCSite> sites;
  private final List<? extends BCBeacon> beacons;

  public BCMicroLocation(Set<BCSite> sites, List<? extends BCBeacon> beacons) {
    this.sites = sites;
    this.beacons = beacons;
  }

  public Set<BCSite> getSites() {
    return sites;
  }

  public List<? extends BCBeacon> getBeacons() {
    return beacons;
  }
}
