/*
 * Decides which fix, GPS or network, may be shown next to the guarded position, and tracks a
 * heading for fast mode. A fix is used only if point() accepts it: non-mock, with finite latitude
 * and longitude in range. It must also be fresh by LocationGuard's age rules.
 */
package il.dorreren;

final class GuardComparison {
    enum Output {
        NONE,
        GPS,
        NETWORK
    }

    /**
     * Fine location is required. Fast mode shows the network fix only while it is the exact fix
     * chosen as the position and no reacquiring is under way. Otherwise GPS is shown only when
     * neither fast nor wifi is set.
     */
    static Output output(LocationGuard.Result result, boolean fine, boolean fast,
            boolean wifi, boolean network, boolean suppressed, long now) {
        if (result == null || !fine || suppressed) return Output.NONE;
        if (fast && network && !result.reacquiring
                && used(result.network, result, true, now))
            return Output.NETWORK;
        if (!fast && !wifi && current(result.gps, true, false, now))
            return Output.GPS;
        return Output.NONE;
    }

    /**
     * Latitude 90 and longitude -180 pass, while 90.5 or any NaN returns null.
     */
    static LocationGuard.Fix point(LocationGuard.Fix fix) {
        if (fix == null || fix.mock || !Double.isFinite(fix.latitude)
                || !Double.isFinite(fix.longitude)
                || Math.abs(fix.latitude) > 90d
                || Math.abs(fix.longitude) > 180d) return null;
        return fix;
    }

    static boolean current(LocationGuard.Fix fix, boolean wanted,
            boolean savedWifi, long now) {
        return wanted && !savedWifi && point(fix) != null
                && LocationGuard.fresh(fix, now, LocationGuard.maxAge(fix));
    }

    static double distance(LocationGuard.Fix estimate, LocationGuard.Fix network) {
        return point(estimate) == null || point(network) == null
                ? Double.NaN
                : LocationGuard.metres(estimate, network);
    }

    /**
     * The network fix counts as used only when the result's position matches it by network flag
     * and elapsed time, is not a saved-wifi position, and is still fresh under its own maximum
     * age.
     */
    static boolean used(LocationGuard.Fix network,
            LocationGuard.Result result, boolean wanted, long now) {
        LocationGuard.Fix position = result.position;
        return wanted && point(network) != null && position != null
                && !position.savedWifi && position.network == network.network
                && position.elapsedMs == network.elapsedMs
                && LocationGuard.fresh(position, now,
                        LocationGuard.maxAge(position));
    }

    static final class Heading {
        private final GuardMapHeading engine = new GuardMapHeading();
        private float last = Float.NaN;

        /**
         * Outside fast mode, the engine is fed null and the stored heading is cleared. In fast
         * mode, a non-finite engine output keeps the previous value, so headings of 45 and then
         * NaN both return 45. A VERIFYING result feeds no fix.
         */
        float update(LocationGuard.Result result, boolean fast, long now) {
            if (!fast) {
                engine.update(null, Float.NaN);
                last = Float.NaN;
                return Float.NaN;
            }
            LocationGuard.Fix fix = result == null ? null
                    : GuardMapPosition.select(true, result, now);
            if (result != null
                    && result.reason == LocationGuard.Reason.VERIFYING) fix = null;
            float value = engine.update(fix, Float.NaN);
            if (Float.isFinite(value)) last = value;
            return last;
        }
    }
}
