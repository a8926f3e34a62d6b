/*
 * Turns each guard result into at most one sound event per change: SUCCESS for a measured GPS fix,
 * ALARM for a suspicious result, NONE otherwise. The last event fired is remembered, so a repeat
 * of it is suppressed, and a NONE result leaves that memory unchanged.
 */
package il.dorreren;

final class GuardAlertPolicy {
    enum Event { NONE, ALARM, SUCCESS }

    private Event last = Event.NONE;

    Event update(LocationGuard.Result result) {
        Event target = result.measuredGps() ? Event.SUCCESS
                : suspicious(result) ? Event.ALARM : Event.NONE;
        if (target == Event.NONE || target == last) {
            return Event.NONE;
        }
        last = target;
        return target;
    }

    /**
     * Alarms only for a mock, jump or divergence reason in a suspect or fallback state that
     * requires isolation, and never while reacquiring.
     */
    static boolean suspicious(LocationGuard.Result result) {
        if (result.reacquiring) return false;
        if (result.state != LocationGuard.State.SUSPECT
                && result.state != LocationGuard.State.FALLBACK) {
            return false;
        }
        switch (result.reason) {
            case MOCK:
            case JUMP:
            case DIVERGENCE:
                return result.isolationRequired;
            default:
                return false;
        }
    }

    boolean alerting() { return last == Event.ALARM; }

    void reset() { last = Event.NONE; }
}
