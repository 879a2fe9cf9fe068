/*
 * Evaluates one trigger against successive batches of visible beacons and returns a triggered
 * event describing the result. evaluate first checks expiry and the valid-from time. It then
 * either continues the stored filter context, while that context is still incomplete, or creates a
 * new one, and runs the trigger's filters in order. Each filter's beacon list feeds the next. When
 * beacons survive, the event summary's counts and times are updated and the event is completed
 * from the first remaining beacon. setTrigger must be called before evaluate, which uses the
 * trigger without a null check.
 */
package com.valtenor.sdk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Trigger evaluator service<br/>
 *
 */
class TriggerEvaluator {

  private BCTrigger trigger;
  /**
   * Running counts and times for this trigger; they persist across evaluate calls and decide
   * repeat expiry.
   */
  private BCEventSummary eventSummary = new BCEventSummary();
  /**
   * Held weakly, so this evaluator does not keep the callback object alive.
   */
  private WeakReference<BCEventManagerCallback> callbackRef;
  /**
   * Kept between evaluate calls so that multi-step filtering can pick up where it stopped; it is
   * replaced after it reaches any state other than incomplete.
   */
  private BCEventFilterContext filterContext;

  private boolean isAppInBackground() {
    ScanStateManager scanStateManager = ValteNorSDKService.getScanStateManager();
    // With no scan state manager, the app counts as in the background.
    return scanStateManager != null ? scanStateManager.isInBackground() : true;
  }

  public TriggerEvaluator() {

  }

  public void setTrigger(BCTrigger trigger) {
    this.trigger = trigger;
  }

  public BCEventSummary getEventSummary() {
    return eventSummary;
  }

  public void setEventSummary(BCEventSummary eventSummary) {
    this.eventSummary = eventSummary;
  }

  public WeakReference<BCEventManagerCallback> getCallbackRef() {
    return callbackRef;
  }

  public void setCallback(BCEventManagerCallback callback) {
    this.callbackRef = new WeakReference<BCEventManagerCallback>(callback);
  }

  public BCTriggeredEvent evaluate(List<? extends BCBeacon> visibleBeacons, List<BCSiteInternal> allSites) {
    // create start of TriggeredEvent
    BCTriggeredEvent triggeredEvent = new BCTriggeredEvent();

    // perform/continue filtering
    if (eventSummary.getTriggeredCount() > trigger.getRepeatCount() || ((trigger.getExpiresAt() != null) && (trigger.getExpiresAt().getTime() < System.currentTimeMillis()))) {
      // Expiry allows repeatCount + 1 triggers: with repeatCount 0, a count of 0 still passes, but
      // after one trigger 1 > 0 is expired.
      triggeredEvent.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_EXPIRED);
    } else {
      if (trigger.getValidFrom() != null && trigger.getValidFrom().getTime() > System.currentTimeMillis()) {
        triggeredEvent.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE);
      }
      else {
        // init filter context, continue with filtering existing context or begin new filter process
        if ((filterContext != null) && (filterContext.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE)) {
          // continue with existing filter context, update beacons
          filterContext.setBeaconsToFilter(visibleBeacons);
          // The site map is rebuilt from the latest list on every call; when two sites share an
          // ID, the later one in the list wins.
          Map<String, BCSiteInternal> siteForSiteId = new HashMap<>();
          for (BCSiteInternal site : allSites) {
            siteForSiteId.put(site.getSiteID(), site);
          }
          filterContext.setSiteForSiteID(siteForSiteId);
        } else {
          // begin new filter process, generate new context
          filterContext = createFilterContext(visibleBeacons, allSites);
        }
        // apply filters
        for (IBCEventFilter filter : trigger.getFilters()) {
          // filter out beacons only
          if ((filterContext.getBeaconsToFilter() != null) && filterContext.getBeaconsToFilter().size() != 0
              || (filter instanceof BCEventFilter && ((BCEventFilter)filter).shouldApplyFilterWhenNoBeaconsRemaining())) {

            // A filter runs when beacons remain, or when it is a BCEventFilter asking to run on an
            // empty list. In that second case a null list is swapped for an empty one first, so
            // the filter gets a non-null list.
            if ((filterContext.getBeaconsToFilter() == null || filterContext.getBeaconsToFilter().size() == 0)
                && (filter instanceof BCEventFilter && ((BCEventFilter)filter).shouldApplyFilterWhenNoBeaconsRemaining())) {

              List<BCBeacon> newBeaconsToFilter = new ArrayList<>();
              filterContext.setBeaconsToFilter(newBeaconsToFilter);
            }

            // This filter's output replaces the list, so once it is empty, later filters that do
            // not opt in are skipped.
            filterContext.setBeaconsToFilter(filter.filterBeaconsForEvent(filterContext));
          }
        }
        // if filtering is incomplete, but at least one beacon has passed, set status to triggered
        if (filterContext.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE
            && filterContext.getBeaconsToFilter() != null && filterContext.getBeaconsToFilter().size() > 0) {
          // Filters may set the state themselves; an incomplete state that still has beacons left
          // is promoted here. A triggered context is not reused, so the next evaluate starts a new
          // event with a fresh ID.
          filterContext.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED);
        }

        triggeredEvent.setTriggerState(filterContext.getTriggerState());
        if (filterContext.getTriggerState() == BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_TRIGGERED) {
          eventSummary.setLastTriggeredAt(new Date());
          if (eventSummary.getFirstTriggeredAt() == null) {
            // The first-trigger time is set once, from the first trigger's time, and never changes
            // after that.
            eventSummary.setFirstTriggeredAt(eventSummary.getLastTriggeredAt());
          }
          eventSummary.setTriggeredCount(eventSummary.getTriggeredCount() + 1);

          // complete filtered TriggeredEvent
          triggeredEvent.setFirstTriggeredAt(eventSummary.getFirstTriggeredAt());
          triggeredEvent.setLastTriggeredAt(eventSummary.getLastTriggeredAt());
          triggeredEvent.setTriggeredCount(eventSummary.getTriggeredCount());
          // Built from the beacons that survived filtering; the state check guarantees this list
          // has at least one entry unless a filter set the state directly.
          triggeredEvent.setFilteredMicroLocation(buildMicroLocation(filterContext));
          triggeredEvent.setEvent(filterContext.getEvent());
          // Runs after setEvent and changes the same event object that the context holds.
          fillEventDetails(triggeredEvent.getEvent(), filterContext);
        }

        else {
          // Any context state other than triggered is reported as incomplete, overriding the state
          // copied from the context.
          triggeredEvent.setTriggerState(BCTriggeredEvent.BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE);
        }
      }


    }

    return triggeredEvent;
  }


  /**
   * Starts a new event with a random UUID plus the trigger's identifier and name. The summary's
   * counts and times are copied in so that filters can see earlier triggers.
   */
  private BCEventFilterContext createFilterContext(List<? extends BCBeacon> visibleBeacons, List<BCSiteInternal> allSites) {
    BCEventFilterContext filterContext = new BCEventFilterContext();

    // init a new event
    filterContext.setEvent(new BCEvent());
    filterContext.getEvent().setEventID(UUID.randomUUID().toString());
    filterContext.getEvent().setEventIdentifier(trigger.getEventIdentifier());
    filterContext.getEvent().setEventName(trigger.getEventName());

    filterContext.setFirstTriggeredAt(eventSummary.getFirstTriggeredAt());
    filterContext.setLastTriggeredAt(eventSummary.getLastTriggeredAt());
    filterContext.setTriggeredCount(eventSummary.getTriggeredCount());

    // initialize list of beacons
    filterContext.setBeaconsToFilter(visibleBeacons);

    // generate and initialize sites list
    Map<String, BCSiteInternal> siteForSiteId = new HashMap<>();
    for (BCSiteInternal site : allSites) {
      siteForSiteId.put(site.getSiteID(), site);
    }
    filterContext.setSiteForSiteID(siteForSiteId);

    return filterContext;
  }

  /**
   * Fills only the event fields that are null or empty, using the first remaining beacon, which
   * must be a BCBeaconInternal. An empty or null beacon list leaves the event unchanged.
   */
  private void fillEventDetails(BCEvent event, BCEventFilterContext context) {
    // fill in missing event fields from the filtered beacons
    if (event != null && context != null && context.getBeaconsToFilter() != null && context.getBeaconsToFilter().size() != 0) {
      // grab the first beacon and use it to auto-populate event field if not given
      BCBeaconInternal firstBeacon = (BCBeaconInternal) context.getBeaconsToFilter().get(0);

      if (StringUtils.isNullOrEmpty(event.getSiteID())) {
        event.setSiteID(firstBeacon.getSiteID());
      }

      if (StringUtils.isNullOrEmpty(event.getSiteName())) {
        event.setSiteName(firstBeacon.getSiteName());
      }

      if (StringUtils.isNullOrEmpty(event.getBeaconID())) {
        event.setBeaconID(firstBeacon.getBeaconID());
      }

      if (StringUtils.isNullOrEmpty(event.getBeaconName())) {
        event.setBeaconName(firstBeacon.getName());
      }

      // extract categories - only the first one is used
      if (StringUtils.isNullOrEmpty(event.getCategoryID()) && firstBeacon.getCategories() != null && firstBeacon.getCategories().length > 0) {
        event.setCategoryID(firstBeacon.getCategories()[0].getCategoryID());
        // The category name is filled only when the category ID was filled in this same step.
        if (StringUtils.isNullOrEmpty(event.getCategoryName())) {
          event.setCategoryName(firstBeacon.getCategories()[0].getName());
        }
      }

      if (event.getRSSI() == null) {
        event.setRSSI(firstBeacon.getRSSI());
      }

      // A negative accuracy counts as missing and is replaced.
      if (event.getAccuracy() == null || event.getAccuracy().doubleValue() < 0) {
        event.setAccuracy(firstBeacon.getAccuracy());
      }

      if (event.getBeganAt() == null) {
        event.setBeganAt(new Date());
      }

      if (event.getEndedAt() == null) {
        // With neither time set, both become the same instant, so the event has zero duration.
        event.setEndedAt(event.getBeganAt());
      }

      if (firstBeacon.getMapPoint() != null) {
        if (event.getMapID() == null) {
          event.setMapID(firstBeacon.getMapPoint().getMapID());
        }

        if (firstBeacon.getMapPoint().getPoint() != null) {
          if (event.getMapX() == null) {
            event.setMapX(firstBeacon.getMapPoint().getPoint().getX());
          }

          if (event.getMapY() == null) {
            event.setMapY(firstBeacon.getMapPoint().getPoint().getY());
          }
        }
      }

      if (event.getBeganInBackground() == null) {
        // Both background flags are read at fill time, so an event filled in one pass gets the
        // same value for both.
        event.setBeganInBackground(isAppInBackground());
      }

      if (event.getEndedInBackground() == null) {
        event.setEndedInBackground(isAppInBackground());
      }
    }
  }

  /**
   * Collects the site of each remaining beacon through the context's site map; the HashSet keeps a
   * site shared by several beacons only once, and beacons whose site ID has no entry add no site.
   * The beacon list itself is passed through unchanged.
   */
  private BCMicroLocation buildMicroLocation(BCEventFilterContext context) {
    Set<BCSite> sitesToAdd = new HashSet<>();
    for (BCBeacon beacon : context.getBeaconsToFilter()) {
      BCSiteInternal site = context.getSiteForSiteID(beacon.getSiteID());
      if (site != null) {
        sitesToAdd.add(site);
      }
    }
    return new BCMicroLocation(sitesToAdd, context.getBeaconsToFilter());
  }
}
