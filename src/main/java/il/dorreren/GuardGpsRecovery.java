/*
 * Decides when an external receiver's position can be trusted again. It takes NMEA-style RMC and
 * GGA sentences one at a time through receive, and each accepted sentence fills its half of a
 * pending pair. A pair is checked once both halves share a time of day and arrived within 2 s of
 * each other. The check compares the halves with each other, with a fresh network fix and with the
 * previous pair. Three consecutive agreeing pairs make receive return true, unless attempted ran
 * under 30 s earlier, and any rejection discards the collected evidence.
 */
package il.dorreren;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

final class GuardGpsRecovery {
    private static final long MAX_RECEIVER_AGE_MS = 5_000L;
    private static final long MAX_RECEIVER_CLOCK_AHEAD_MS = 500L;

    /**
     * The gga and rmc times hold time of day in ms and the At fields hold receipt times, with -1
     * meaning none yet. rmcWall is the RMC date plus time as UTC epoch milliseconds.
     */
    private long ggaTime = -1L, ggaAt = -1L, rmcTime = -1L, rmcAt = -1L, rmcWall = -1L;
    private double ggaLat, ggaLon, rmcLat, rmcLon;
    /**
     * lastFix and lastAt describe the last counted pair. lastMessageAt is set for every recognised
     * sentence, including ones rejected afterwards.
     */
    private long lastFix = -1L, lastAt = -1L, lastRelease = -1L, lastMessageAt = -1L;
    private int matches;
    private String decision = "waiting_receiver";
    private double lastLat, lastLon;

    boolean receive(String sentence, long sentAt, long received, long now,
            LocationGuard.Fix network) {
        if (sentence == null || sentence.length() > 256) return false;
        sentence = sentence.trim();
        if (sentence.length() < 7 || sentence.charAt(0) != '$') return false;
        // Skips the two-character talker prefix, so "$GPRMC,..." and "$GNRMC,..." both yield RMC.
        String type = sentence.substring(3, 6);
        if (!type.equals("RMC") && !type.equals("GGA")) return false;
        lastMessageAt = received;
        // Age is tested before the checksum, so a late sentence reports stale_receiver. A sentAt
        // later than now counts as stale too.
        if (sentAt > now || now - sentAt > MAX_RECEIVER_AGE_MS)
            return reject("stale_receiver");
        if (!checksum(sentence)) return reject("invalid_receiver");
        try {
            int star = sentence.indexOf('*');
            String[] part = sentence.substring(1, star).split(",", -1);
            if (type.equals("GGA")) {
                if (part.length < 10) throw new IllegalArgumentException();
                int quality = Integer.parseInt(part[6]);
                int satellites = Integer.parseInt(part[7]);
                double horizontal = number(part[8]);
                if (quality == 6) return reject("estimated_receiver");
                if ((quality != 1 && quality != 2 && quality != 4 && quality != 5)
                        || satellites < 4 || horizontal <= 0.0 || horizontal > 5.0)
                    throw new IllegalArgumentException();
                ggaTime = time(part[1]);
                ggaLat = coordinate(part[2], part[3], true);
                ggaLon = coordinate(part[4], part[5], false);
                ggaAt = received;
            } else {
                if (part.length < 10 || !part[2].equals("A"))
                    throw new IllegalArgumentException();
                // Field 12 is read only when present. Empty is allowed, E counts as estimated, and
                // any other letter except A, D, R or F is invalid.
                if (part.length > 12 && "E".equals(part[12]))
                    return reject("estimated_receiver");
                if (part.length > 12 && !part[12].isEmpty() && !"A".equals(part[12])
                        && !"D".equals(part[12]) && !"R".equals(part[12]) && !"F".equals(part[12]))
                    throw new IllegalArgumentException();
                double speed = part[7].isEmpty() ? 0.0 : number(part[7]);
                if (speed < 0.0 || speed > 145.0) throw new IllegalArgumentException();
                rmcTime = time(part[1]);
                // Date at UTC midnight plus time of day. It may be at most 500 ms ahead of now and
                // 5 s behind it.
                rmcWall = date(part[9]) + rmcTime;
                if (rmcWall - now > MAX_RECEIVER_CLOCK_AHEAD_MS)
                    return reject("receiver_clock_ahead");
                if (now - rmcWall > MAX_RECEIVER_AGE_MS)
                    return reject("stale_receiver");
                rmcLat = coordinate(part[3], part[4], true);
                rmcLon = coordinate(part[5], part[6], false);
                rmcAt = received;
            }
            // Returns false without clearing evidence until both halves carry the same time of day
            // and are recent. The half that arrives second runs the checks below.
            if (ggaTime != rmcTime || ggaAt < 0 || rmcAt < 0
                    || received - ggaAt > 2_000L || received - rmcAt > 2_000L)
                return false;
            // A pair under 900 ms after the last counted one is ignored without a reset, so three
            // counted pairs span at least 1.8 s.
            if (lastFix >= 0 && rmcWall - lastFix < 900L) return false;
            LocationGuard.Fix fromRmc = point(rmcLat, rmcLon);
            if (LocationGuard.metres(fromRmc, point(ggaLat, ggaLon)) > 15.0)
                return reject("receiver_pair_disagrees");
            if (!LocationGuard.fresh(network, received, MAX_RECEIVER_AGE_MS) || !network.network
                    || network.mock || !Float.isFinite(network.accuracy)
                    || network.accuracy <= 0f || network.accuracy > 100f)
                return reject("network_unusable");
            // The allowed gap is max(75, 2 × accuracy + 30) m, so accuracy 10 allows 75 m and
            // accuracy 40 allows 110 m.
            if (LocationGuard.metres(fromRmc, network) > Math.max(75f, network.accuracy * 2f + 30f))
                return reject("receiver_network_disagree");
            // The streak restarts with no previous pair, a gap over 4 s, or a jump beyond 75 m per
            // elapsed second plus 50 m. After 1000 ms that limit is 125 m, and the increment below
            // then makes the count 1.
            if (lastFix < 0 || rmcWall - lastFix > 4_000L || received - lastAt > 4_000L
                    || LocationGuard.metres(fromRmc, point(lastLat, lastLon))
                    > (rmcWall - lastFix) * 75L / 1_000.0 + 50.0)
                matches = 0;
            lastFix = rmcWall;
            lastAt = received;
            lastLat = rmcLat;
            lastLon = rmcLon;
            if (++matches < 3) {
                decision = "collecting_agreement";
                return false;
            }
            // The count keeps growing during the cool-down, so the first agreeing pair after 30 s
            // returns true at once.
            if (lastRelease >= 0 && received - lastRelease < 30_000L) {
                decision = "retry_wait";
                return false;
            }
            decision = "agreement_confirmed";
            return true;
        } catch (RuntimeException ignored) {
            return reject("invalid_receiver");
        }
    }

    private boolean reject(String value) { clearEvidence(); decision = value; return false; }

    /**
     * Starts the 30 s retry wait, measured against received times.
     */
    void attempted(long now) {
        clearEvidence();
        decision = "release_attempted";
        lastRelease = now;
    }

    boolean observing(long now) { return lastAt >= 0 && now - lastAt < 10_000L; }

    /**
     * The stored decision is shown only while sentences keep arriving; after 10 s of silence it
     * reports waiting_receiver.
     */
    String decision(long now) {
        return lastMessageAt < 0 || now - lastMessageAt > 10_000L ? "waiting_receiver" : decision;
    }

    int agreementCount(long now) {
        return lastAt < 0 || now - lastAt > 4_000L ? 0 : matches;
    }

    long messageAge(long now) { return lastMessageAt < 0 ? -1L : now - lastMessageAt; }
    /**
     * Keeps lastRelease so the retry wait survives; reset clears that too.
     */
    void clearObservation() { clearEvidence(); lastMessageAt = -1L; decision = "waiting_receiver"; }

    void reset() {
        clearObservation(); lastRelease = -1L;
    }

    private void clearEvidence() {
        lastFix = lastAt = rmcWall = rmcAt = ggaAt = rmcTime = ggaTime = -1L;
        matches = 0;
    }

    private static LocationGuard.Fix point(double latitude, double longitude) {
        return new LocationGuard.Fix(latitude, longitude, 0f, -1f, 0L, 0L, false, false);
    }

    private static boolean checksum(String sentence) {
        int star = sentence.indexOf('*');
        if (star < 7 || star != sentence.length() - 3) return false;
        int expected = 0;
        for (int i = 1; i < star; i++) expected ^= sentence.charAt(i);
        try {
            return expected == Integer.parseInt(sentence.substring(star + 1), 16);
        } catch (NumberFormatException ignored) { return false; }
    }

    private static double number(String value) {
        double parsed = Double.parseDouble(value);
        if (!Double.isFinite(parsed)) throw new IllegalArgumentException();
        return parsed;
    }

    private static long time(String value) {
        // "123519.5" gives 12×3,600,000 + 35×60,000 + 19,500 = 45,319,500 ms.
        if (!value.matches("[0-9]{6}(\\.[0-9]{1,9})?")) throw new IllegalArgumentException();
        int hour = Integer.parseInt(value.substring(0, 2));
        int minute = Integer.parseInt(value.substring(2, 4));
        double second = number(value.substring(4));
        if (hour > 23 || minute > 59 || second >= 60.0) throw new IllegalArgumentException();
        return hour * 3_600_000L + minute * 60_000L + Math.round(second * 1_000.0);
    }

    /**
     * Reads ddmmyy as UTC midnight in years 2000–2099. With leniency off, an impossible day or
     * month throws from getTimeInMillis and ends up as invalid_receiver.
     */
    private static long date(String value) {
        if (!value.matches("[0-9]{6}")) throw new IllegalArgumentException();
        Calendar c = new GregorianCalendar(
                TimeZone.getTimeZone("UTC"));
        c.clear(); c.setLenient(false);
        c.set(2000 + Integer.parseInt(value.substring(4)),
                Integer.parseInt(value.substring(2, 4)) - 1,
                Integer.parseInt(value.substring(0, 2)));
        return c.getTimeInMillis();
    }

    /**
     * Converts ddmm.mmmm to signed degrees: "4807.038" N gives 48 + 7.038 / 60 ≈ 48.1173, and S or
     * W negates it.
     */
    private static double coordinate(String raw, String hemisphere, boolean latitude) {
        if (latitude ? !hemisphere.equals("N") && !hemisphere.equals("S")
                : !hemisphere.equals("E") && !hemisphere.equals("W"))
            throw new IllegalArgumentException();
        double value = number(raw);
        int degrees = (int) (value / 100.0);
        double minutes = value - degrees * 100.0;
        double result = degrees + minutes / 60.0;
        if (value < 0 || minutes >= 60.0 || result > (latitude ? 90 : 180))
            throw new IllegalArgumentException();
        return hemisphere.equals("S") || hemisphere.equals("W") ? -result : result;
    }
}
