/*
 * Location checks on a LocationGuard.Result: allow requires consent, visibility, allowed time and
 * a fresh, non-mock network fallback fix while settled; hold requires less.
 */
package il.dorreren;

final class GuardOutputPolicy {
  boolean allow(boolean consent, boolean visible, boolean timeAllowed,
      LocationGuard.Result guard, long elapsed) {
    return consent && visible && timeAllowed && !guard.reacquiring
        && guard.state == LocationGuard.State.FALLBACK && guard.position != null
        && guard.position.network && !guard.position.mock
        && LocationGuard.fresh(guard.position, elapsed, LocationGuard.maxAge(guard.position));
  }

  /**
   * Outside allowed time, holds only while isolation is required and the guard is not reacquiring.
   */
  boolean hold(boolean consent, boolean visible, boolean timeAllowed,
      LocationGuard.Result guard) {
    return consent && visible
        && (timeAllowed || !guard.reacquiring && guard.isolationRequired);
  }
}
