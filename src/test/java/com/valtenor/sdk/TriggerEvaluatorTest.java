/*
 * Tests TriggerEvaluator by building a fixed trigger with evaluator(), then feeding it beacons
 * decoded from JSON and a two-site list. The Keep filter records its calls, so the tests can check
 * which filters ran and what they saw. Each test reads the returned BCTriggeredEvent's state,
 * event fields and counts. Several tests call evaluate repeatedly on one evaluator, because
 * trigger counts and a pending event are expected to carry over between calls.
 */
package com.valtenor.sdk;

import static org.junit.Assert.*;

import com.google.gson.JsonParser;
import com.valtenor.sdk.BCTriggeredEvent.BCTriggerState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class TriggerEvaluatorTest {

  /**
   * A filter the test can tune. pass chooses whether it returns the beacons it was given or an
   * empty list, and whenEmpty is its answer to shouldApplyFilterWhenNoBeaconsRemaining. calls,
   * seen and event record how often it ran, plus the last context's beacons and event.
   */
  static class Keep extends BCEventFilter {
    boolean pass = true;
    boolean whenEmpty;
    int calls;
    List<? extends BCBeacon> seen;
    BCEvent event;

    public boolean shouldApplyFilterWhenNoBeaconsRemaining() {
      return whenEmpty;
    }

    public List<? extends BCBeacon> filterBeaconsForEvent(BCEventFilterContext context) {
      calls++;
      seen = context.getBeaconsToFilter();
      event = context.getEvent();
      return pass ? context.getBeaconsToFilter() : new ArrayList<BCBeacon>();
    }
  }

  /**
   * Lets the fixtures be written with single quotes: every ' becomes " before parsing, so a
   * fixture cannot hold a literal apostrophe. The parsed tree is decoded through the SDK's
   * JsonCodec.
   */
  private static <T> T json(String s, Class<T> cls) {
    return JsonCodec.getInstance().fromJson(new JsonParser().parse(s.replace('\'', '"')), cls);
  }

  /**
   * B1 fills every field the first test reads back from the event. B2 carries only IDs. B3 names a
   * site, "gone", that is not in SITES.
   */
  private static final BCBeaconInternal B1 = json("{'beaconID':'b1','siteID':'s1','siteName':'Hall','name':'Door',"
      + "'categories':[{'categoryID':'c1','name':'Entry'}],'rssi':-60,'accuracy':1.5,"
      + "'mapPoint':{'mapID':'m1','point':{'x':2.0,'y':3.0}}}", BCBeaconInternal.class);
  private static final BCBeaconInternal B2 = json("{'beaconID':'b2','siteID':'s1'}", BCBeaconInternal.class);
  private static final BCBeaconInternal B3 = json("{'beaconID':'b3','siteID':'gone'}", BCBeaconInternal.class);
  /**
   * s1 is the site of B1 and B2; no beacon names s2.
   */
  private static final List<BCSiteInternal> SITES = Arrays.asList(
      json("{'siteID':'s1'}", BCSiteInternal.class), json("{'siteID':'s2'}", BCSiteInternal.class));

  /**
   * Wraps an anonymous BCTrigger with the fixed identifier "E1" and name "Entered". The filters
   * are passed in the order the tests expect them to run.
   */
  private static TriggerEvaluator evaluator(final int repeat, final Date expires, final Date validFrom, final IBCEventFilter... filters) {
    TriggerEvaluator evaluator = new TriggerEvaluator();
    evaluator.setTrigger(new BCTrigger() {
      public int getRepeatCount() { return repeat; }
      public Date getExpiresAt() { return expires; }
      public Date getValidFrom() { return validFrom; }
      public List<IBCEventFilter> getFilters() { return Arrays.asList(filters); }
      public String getEventIdentifier() { return "E1"; }
      public String getEventName() { return "Entered"; }
    });
    return evaluator;
  }

  /**
   * A negative s gives a past date; the 1000L keeps the multiplication in long arithmetic.
   */
  private static Date inSeconds(int s) {
    return new Date(System.currentTimeMillis() + s * 1000L);
  }

  @Test
  public void triggersWithEventFromFirstBeaconDistinctSitesAndCounts() {
    // Expiry one minute ahead and validFrom one minute back put the current time inside the
    // window.
    TriggerEvaluator evaluator = evaluator(5, inSeconds(60), inSeconds(-60), new Keep());
    BCTriggeredEvent result = evaluator.evaluate(Arrays.asList(B1, B2, B3), SITES);

    assertEquals(BCTriggerState.BC_TRIGGER_STATE_TRIGGERED, result.getTriggerState());
    BCEvent e = result.getEvent();
    // Every field comes from B1, the first beacon in the list, although all three beacons passed
    // the filter.
    assertEquals(Arrays.asList("E1", "Entered", "s1", "Hall", "b1", "Door", "c1", "Entry", "m1"), Arrays.asList(
        e.getEventIdentifier(), e.getEventName(), e.getSiteID(), e.getSiteName(), e.getBeaconID(), e.getBeaconName(),
        e.getCategoryID(), e.getCategoryName(), e.getMapID()));
    assertEquals(Integer.valueOf(-60), e.getRSSI());
    assertEquals(Arrays.asList(1.5, 2.0, 3.0), Arrays.asList(e.getAccuracy(), e.getMapX(), e.getMapY()));
    assertEquals(e.getBeganAt(), e.getEndedAt());
    assertTrue(e.getBeganInBackground() && e.getEndedInBackground());
    // Only s1 is expected: s2 has no beacon, and B3's site is not in SITES.
    assertEquals(Collections.singleton(SITES.get(0)), result.getFilteredMicroLocation().getSites());
    // B3 is still counted among the filtered beacons, even though its site is unknown.
    assertEquals(3, result.getFilteredMicroLocation().getBeacons().size());
    assertEquals(1, result.getTriggeredCount());

    // A second call on the same evaluator is expected to raise the count to 2 and keep the
    // first-triggered time, while producing a new event ID and taking the beacon from this call.
    BCTriggeredEvent second = evaluator.evaluate(Arrays.asList(B2), SITES);
    assertEquals(2, second.getTriggeredCount());
    assertEquals(result.getFirstTriggeredAt(), second.getFirstTriggeredAt());
    assertNotEquals(e.getEventID(), second.getEvent().getEventID());
    assertEquals("b2", second.getEvent().getBeaconID());
  }

  @Test
  public void expiresPastRepeatCountOrExpiryDate() {
    Keep filter = new Keep();
    // With repeat count 1 and no dates, calls 1 and 2 are expected to trigger and call 3 to
    // expire.
    TriggerEvaluator evaluator = evaluator(1, null, null, filter);
    List<BCBeacon> beacons = Arrays.<BCBeacon>asList(B1);
    assertEquals(BCTriggerState.BC_TRIGGER_STATE_TRIGGERED, evaluator.evaluate(beacons, SITES).getTriggerState());
    assertEquals(BCTriggerState.BC_TRIGGER_STATE_TRIGGERED, evaluator.evaluate(beacons, SITES).getTriggerState());
    assertEquals(BCTriggerState.BC_TRIGGER_STATE_EXPIRED, evaluator.evaluate(beacons, SITES).getTriggerState());

    Keep late = new Keep();
    // An expiry date one second in the past expires at once; late.calls staying 0 shows that no
    // filter runs.
    assertEquals(BCTriggerState.BC_TRIGGER_STATE_EXPIRED,
        evaluator(5, inSeconds(-1), null, late).evaluate(beacons, SITES).getTriggerState());
    assertEquals(0, late.calls);
  }

  @Test
  public void incompleteBeforeValidFromOrWhileNoBeaconPassesThenContinuesSameEvent() {
    Keep early = new Keep();
    // A validFrom still in the future gives INCOMPLETE, and the filter is never called.
    assertEquals(BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE,
        evaluator(5, null, inSeconds(60), early).evaluate(Arrays.asList(B1), SITES).getTriggerState());
    assertEquals(0, early.calls);

    Keep first = new Keep();
    first.pass = false;
    Keep skipped = new Keep();
    Keep optIn = new Keep();
    optIn.whenEmpty = true;
    optIn.pass = false;
    // first rejects every beacon. skipped answers false for the empty case, so it is expected not
    // to run. optIn answers true, so it still runs and receives the empty list.
    TriggerEvaluator evaluator = evaluator(5, null, null, first, skipped, optIn);
    BCTriggeredEvent result = evaluator.evaluate(Arrays.asList(B1), SITES);
    assertEquals(BCTriggerState.BC_TRIGGER_STATE_INCOMPLETE, result.getTriggerState());
    assertNull(result.getEvent());
    // Holds the event the first filter received, to check later that the same object is reused.
    BCEvent carried = first.event;
    assertEquals(0, skipped.calls);
    assertEquals(Collections.emptyList(), optIn.seen);

    // With both filters passing on the next call, the trigger fires with that same event object,
    // now filled from b2.
    first.pass = true;
    optIn.pass = true;
    result = evaluator.evaluate(Arrays.asList(B2), SITES);
    assertEquals(BCTriggerState.BC_TRIGGER_STATE_TRIGGERED, result.getTriggerState());
    assertSame(carried, result.getEvent());
    assertEquals("b2", result.getEvent().getBeaconID());
  }
}
