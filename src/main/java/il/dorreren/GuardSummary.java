/*
 * Turns one LocationGuardService.ViewState snapshot into dashboard display values in the
 * constructor: a status color, title, note, GPS and network detail lines, and freshness flags.
 * background(), border() and iconBackground() then map that color to matching tones.
 */
package il.dorreren;

import android.os.SystemClock;

final class GuardSummary {
    final int color;
    final String title;
    final String note;
    final String gpsDetail;
    final String networkDetail;
    final boolean gpsFresh;
    final boolean netFresh;
    final boolean rejected;
    final boolean healthy;

    GuardSummary(LocationGuardService.ViewState state) {
        LocationGuard.Result result = state.result;
        // Freshness and network age are measured on the elapsed-realtime clock, so result
        // timestamps must use the same clock.
        long now = SystemClock.elapsedRealtime();
        gpsFresh = state.running && LocationGuard.fresh(result.gps, now, LocationGuard.GPS_AGE_MS);
        netFresh = state.running
                && LocationGuard.fresh(result.network, now, LocationGuard.NETWORK_AGE_MS);
        rejected = state.running && !result.reacquiring && result.isolationRequired;
        healthy = state.running && result.state == LocationGuard.State.HEALTHY;
        // Precedence: red for an issue, rejected source or no signal; green when healthy with no
        // reason; amber when healthy with a reason or merely running; muted when stopped.
        color = !state.issue.isEmpty() || rejected
                || (state.running && result.state == LocationGuard.State.NO_SIGNAL)
                ? GuardUi.RED
                : (healthy ? (result.reason == LocationGuard.Reason.NONE ? GuardUi.GREEN
                        : GuardUi.AMBER) : (state.running ? GuardUi.AMBER : GuardUi.MUTED));
        // The first match wins: fallback, then healthy with a reason, reacquiring, rejected, and
        // finally the state's own title.
        title = state.issue.isEmpty() && state.running && !result.isolationRequired
                && result.state == LocationGuard.State.FALLBACK
                ? GuardText.t("no_signal")
                : (state.issue.isEmpty() && healthy && result.reason != LocationGuard.Reason.NONE
                ? GuardText.t("gps_native_quality")
                : (result.reacquiring && state.issue.isEmpty()
                    ? GuardText.t("native_reacquiring_title")
                    : (rejected && state.issue.isEmpty()
                    ? GuardText.t("dashboard_suspect")
                    : state.title())));
        note = !state.running ? GuardText.t("dashboard_start")
                : (result.reacquiring ? GuardText.t(netFresh
                ? "native_reacquiring_note" : "native_reacquiring_empty")
                : (state.correcting
                ? (state.issue.isEmpty()
                    ? GuardText.t(state.publishing ? "publishing" : "probe") + "\n" : "")
                    + GuardText.t(state.recoveryObserved
                    ? "native_recovery_checking" : "native_recovery_isolated")
                : (healthy && result.reason == LocationGuard.Reason.NONE
                ? GuardText.t("dashboard_healthy_note")
                : GuardText.reason(result))));
        gpsDetail = state.correcting && state.issue.isEmpty()
                ? GuardText.t("native_gps_isolated")
                : (rejected ? GuardText.t("source_rejected")
                : (gpsFresh ? "\u2066" + state.used
                + " / " + state.azimuth.length + "\u2069 \u00b7 "
                + GuardText.t("tab_satellites")
                : GuardText.t("source_waiting")));
        // Age uses integer division, so 4999 ms shows as 4 seconds; accuracy above 150 m adds a
        // coarse-network line.
        networkDetail = netFresh
                ? "\u00b1 " + Math.round(result.network.accuracy) + " " + GuardText.t("metres")
                + " \u00b7 " + GuardText.t("source_approximate") + " \u00b7 "
                + ((now - result.network.elapsedMs) / 1000) + " " + GuardText.t("seconds")
                + (result.network.accuracy > 150f
                ? "\n" + GuardText.t("network_coarse") : "")
                : GuardText.t("source_waiting");
    }

    int background() {
        // Any color other than amber, green or red falls back to the card tone.
        return color == GuardUi.AMBER ? 0xFF25221E
                : (color == GuardUi.GREEN ? 0xFF0E2326
                : (color == GuardUi.RED ? 0xFF281720 : GuardUi.CARD));
    }

    int border() {
        return color == GuardUi.RED ? 0xFF733340
                : (color == GuardUi.GREEN ? 0xFF23554E
                : GuardUi.LINE);
    }

    int iconBackground() {
        return color == GuardUi.RED ? 0xFF43212D
                : (color == GuardUi.GREEN ? 0xFF143D36 : 0xFF26303A);
    }
}
