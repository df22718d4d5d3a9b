/*
 * Checks ConnectionState one rule at a time: newer attempt tokens make older ones stale,
 * monitoring needs foreground with no form, and failed probes in a row decide quick retries and
 * when the server is lost.
 */
package es.velleno.ordino.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConnectionStateTest {
  private final ConnectionState state = new ConnectionState();

  @Test public void onlyTheNewestAttemptIsCurrent() {
    int first = state.beginAttempt();
    int second = state.beginAttempt();
    assertFalse(state.isCurrent(first));
    assertTrue(state.isCurrent(second));
  }

  @Test public void monitorsOnlyInTheForegroundWithNoForm() {
    // A new state starts with foreground false, so nothing is monitored until setForeground(true).
    assertFalse(state.shouldMonitor());
    state.setForeground(true);
    assertTrue(state.shouldMonitor());
    state.setSettingsVisible(true);
    assertFalse(state.shouldMonitor());
    state.setSettingsVisible(false);
    state.setForeground(false);
    assertFalse(state.shouldMonitor());
  }

  @Test public void losesTheServerOnTheThirdFailureInARow() {
    assertFalse(state.recordHealth(true));
    assertFalse(state.needsQuickRetry());
    assertFalse(state.recordHealth(false));
    assertTrue(state.needsQuickRetry());
    assertFalse(state.recordHealth(true));
    assertFalse(state.needsQuickRetry());
    // After the healthy result the count is 0, so four failures give counts 1, 2, 3, 4; only 3 and
    // 4 reach LOST_AFTER, hence false, false, true, true, evaluated left to right.
    assertEquals("[false, false, true, true]", "[" + state.recordHealth(false) + ", "
        + state.recordHealth(false) + ", " + state.recordHealth(false) + ", " + state.recordHealth(false) + "]");
    // At four failures the count is past the quick-retry window.
    assertFalse(state.needsQuickRetry());
    state.reset();
    // reset zeroes the count, so this failure counts as the first again.
    assertFalse(state.recordHealth(false));
    assertTrue(state.needsQuickRetry());
  }
}
