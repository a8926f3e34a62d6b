/*
 * Unit-tests LocationGuard's trust states without Android. Every fix goes through feed, which
 * calls receive with an elapsed time in milliseconds and the matching wall time (WALL + at). This
 * mirrors how LocationGuardService feeds the guard. Each test calls start(0) first, then feeds GPS
 * and network fixes in time order, checking the state and reason after each step.
 */
package il.dorreren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The trust decisions, fed the way LocationGuardService feeds the guard. */
public class LocationGuardTest {
    private static final double LAT = 32.0800, LON = 34.7800, FAR = 0.045; // FAR: about 5 km north
    /**
     * Fixed wall-clock base, so wall time and elapsed time always differ by the same offset.
     */
    private static final long WALL = 1_800_000_000_000L;
    private final LocationGuard guard = new LocationGuard();

    private LocationGuard.Result gps(long at, double lat) { return feed(at, lat, false, false); }
    private LocationGuard.Result network(long at, double lat) { return feed(at, lat, true, false); }

    private LocationGuard.Result feed(long at, double lat, boolean network, boolean mock) {
        // Network fixes get accuracy 50 and GPS fixes 8, always at LON; the guard's clock and the
        // fix's time are the same instant.
        LocationGuard.Fix fix = new LocationGuard.Fix(lat, LON, network ? 50f : 8f, 10f, at, WALL + at, network, mock);
        return guard.receive(fix, at, WALL + at);
    }

    /**
     * A network fix at 500 ms, then GPS at 1 s, 2 s and 3 s: three clean fixes spanning 2 s bring
     * HEALTHY at the third.
     */
    private void healthyWithNetwork() {
        guard.start(0);
        network(500, LAT);
        gps(1_000, LAT); gps(2_000, LAT);
        assertEquals(LocationGuard.State.HEALTHY, gps(3_000, LAT).state);
    }

    @Test public void cleanGpsBecomesHealthyAfterThreeFixesOverTwoSeconds() {
        guard.start(0);
        // At 1 s and 2 s the guard has fewer than three fixes spanning 2 s, so it is still waiting
        // and recovering.
        assertEquals(LocationGuard.Reason.RECOVERING, gps(1_000, LAT).reason);
        assertEquals(LocationGuard.State.WAITING, gps(2_000, LAT).state);
        LocationGuard.Result result = gps(3_000, LAT);
        assertEquals(LocationGuard.State.HEALTHY, result.state);
        assertEquals(LocationGuard.Reason.NONE, result.reason);
        assertTrue(result.measuredGps());
    }

    @Test public void implausibleJumpAgainstTrustedNetworkBlocksWithFallback() {
        healthyWithNetwork();
        // The first far fix after HEALTHY is only being verified, not yet rejected.
        assertEquals(LocationGuard.Reason.VERIFYING, gps(4_000, LAT + FAR).reason);
        network(4_500, LAT);
        gps(5_000, LAT + FAR);
        network(5_500, LAT);
        // After three far GPS fixes with the network at LAT between them, the guard falls back to
        // the network position and asks for isolation.
        LocationGuard.Result result = gps(6_000, LAT + FAR);
        assertEquals(LocationGuard.State.FALLBACK, result.state);
        assertEquals(LocationGuard.Reason.JUMP, result.reason);
        assertTrue(result.isolationRequired);
        assertEquals(LAT, result.position.latitude, 1e-9);
        assertTrue(result.position.network);
    }

    @Test public void gpsFarFromTrustedNetworkDivergesAndIsSuspectOnceNetworkIsOld() {
        guard.start(0);
        network(500, LAT);
        // Here the guard was never healthy, so far GPS against a fresh network fix counts as
        // divergence, not a jump.
        gps(1_000, LAT + FAR);
        network(1_500, LAT);
        gps(2_000, LAT + FAR);
        network(2_500, LAT);
        LocationGuard.Result result = gps(3_000, LAT + FAR);
        assertEquals(LocationGuard.State.FALLBACK, result.state);
        assertEquals(LocationGuard.Reason.DIVERGENCE, result.reason);
        // One millisecond past NETWORK_AGE_MS after the last network fix at 2500 ms, the network
        // is too old to fall back on, so the state turns SUSPECT.
        result = guard.current(2_500 + LocationGuard.NETWORK_AGE_MS + 1);
        assertEquals(LocationGuard.State.SUSPECT, result.state);
        assertEquals(LocationGuard.Reason.DIVERGENCE, result.reason);
    }

    @Test public void mockGpsBlocksButMockNetworkIsIgnored() {
        guard.start(0);
        LocationGuard.Result ignored = feed(500, LAT, true, true);
        // A mock network fix is not taken as a network position at all.
        assertEquals(null, ignored.network);
        LocationGuard.Result result = feed(1_000, LAT, false, true);
        assertEquals(LocationGuard.State.SUSPECT, result.state);
        assertEquals(LocationGuard.Reason.MOCK, result.reason);
        assertTrue(result.isolationRequired);
        // A real network fix after a mock GPS fix gives the guard a fallback position.
        assertEquals(LocationGuard.State.FALLBACK, network(1_500, LAT).state);
    }

    @Test public void blockedGuardRecoversOnlyWithThreeFixesAgreeingWithNetworkOverTwoSeconds() {
        guard.start(0);
        feed(1_000, LAT, false, true);
        // Without an independent network position, clean GPS does not lift the block.
        gps(2_000, LAT); gps(3_000, LAT); gps(4_000, LAT);
        assertFalse(gps(5_000, LAT).state == LocationGuard.State.HEALTHY);
        network(5_500, LAT);
        gps(6_000, LAT);
        gps(7_000, LAT);
        // At 7.5 s there are three agreeing fixes since the network returned (6, 7 and 7.5 s), but
        // they span only 1.5 s, so the guard stays in FALLBACK.
        assertEquals(LocationGuard.State.FALLBACK, gps(7_500, LAT).state);
        LocationGuard.Result result = gps(8_000, LAT);
        // At 8 s the agreeing fixes span 6 s to 8 s, the required 2 s, so the block lifts.
        assertEquals(LocationGuard.State.HEALTHY, result.state);
        assertFalse(result.isolationRequired);
    }
}
