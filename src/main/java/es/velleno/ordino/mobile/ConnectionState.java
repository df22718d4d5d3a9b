/*
 * The heartbeat's bookkeeping, used on the main thread only: attempt tokens that let a newer probe
 * overtake an older one, whether monitoring is wanted, and failed probes in a row.
 */
package es.velleno.ordino.mobile;

final class ConnectionState {
  /** Failed probes in a row after which the server counts as lost. */
  private static final int LOST_AFTER = 3;
  private int attempt;
  private boolean foreground;
  private boolean settingsVisible;
  private int failures;

  int beginAttempt() {
    return ++attempt;
  }

  /** False once a later attempt has begun, so the older result is dropped. */
  boolean isCurrent(int token) {
    return token == attempt;
  }

  void setForeground(boolean value) {
    foreground = value;
  }

  void setSettingsVisible(boolean value) {
    settingsVisible = value;
  }

  boolean shouldMonitor() {
    return foreground && !settingsVisible;
  }

  /** Returns true, "server lost", on the third failure in a row and on each one after it. */
  boolean recordHealth(boolean healthy) {
    if (healthy) {
      failures = 0;
      return false;
    }
    failures++;
    return failures >= LOST_AFTER;
  }

  /** After a failure that has not yet lost the server, the next probe comes after 2 s. */
  boolean needsQuickRetry() {
    return failures > 0 && failures < LOST_AFTER;
  }

  void reset() {
    failures = 0;
  }
}
