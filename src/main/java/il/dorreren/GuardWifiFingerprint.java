/*
 * Estimates a position by comparing a live WiFi scan with stored scans that were recorded at known
 * positions. The live scan and each stored scan are first reduced to the 16 strongest readings per
 * access point. Access points that stored scans place too far apart are dropped, and each
 * remaining scan is scored by the RMS difference in signal level plus a coverage penalty. The
 * best-scoring scans must lie within 80 m of one another and span at least 30 s of recording time.
 * Their weighted mean, a radius and the fewest shared access points form the Match; if any check
 * fails, the result is null.
 */
package il.dorreren;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GuardWifiFingerprint {
    /**
     * Stored samples older than 90 days, in milliseconds, are ignored.
     */
    static final long MAX_AGE_MS = 90L * 24L * 60L * 60L * 1000L;
    /**
     * If the sample list is larger than this, match returns null without scanning it.
     */
    static final int MAX_SAMPLES = 3000;
    /**
     * Cap on the readings kept per scan; normalize drops the weakest ones first.
     */
    private static final int MAX_APS = 16;

    static final class Reading {
        final String id;
        final int level;

        Reading(String id, int level) {
            this.id = id;
            this.level = level;
        }
    }

    /**
     * A stored scan and the position where it was taken. A null readings list becomes empty, and
     * any other list is copied into an unmodifiable one.
     */
    static final class Sample {
        final long id;
        final double latitude;
        final double longitude;
        final float accuracy;
        final long recordedAt;
        final List<Reading> readings;

        Sample(long id, double latitude, double longitude, float accuracy,
                long recordedAt, List<Reading> readings) {
            this.id = id;
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
            this.recordedAt = recordedAt;
            this.readings = readings == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(readings));
        }
    }

    /**
     * Result of match. The accuracy field carries the radius, and matched is the smallest number
     * of access points that any selected sample shared with the live scan.
     */
    static final class Match {
        final double latitude;
        final double longitude;
        final float accuracy;
        final int matched;

        Match(double latitude, double longitude, float accuracy, int matched) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
            this.matched = matched;
        }
    }

    /**
     * Pairs a valid sample with its normalized readings, so normalize runs only once per sample.
     */
    private static final class Observation {
        final Sample sample;
        final Map<String, Integer> readings;

        Observation(Sample sample, Map<String, Integer> readings) {
            this.sample = sample;
            this.readings = readings;
        }
    }

    /**
     * A sample that passed the overlap and RMS limits. A lower score is better, while rms and
     * common feed the radius and the matched count.
     */
    private static final class Candidate {
        final Sample sample;
        final double score;
        final double rms;
        final int common;

        Candidate(Sample sample, double score, double rms, int common) {
            this.sample = sample;
            this.score = score;
            this.rms = rms;
            this.common = common;
        }
    }

    /**
     * Returns null for a null or oversized sample list, a non-positive clock, or fewer than three
     * usable live readings. A null hint is simply skipped.
     */
    static Match match(List<Sample> samples, List<Reading> live, long nowMs, LocationGuard.Fix hint) {
        if (samples == null || samples.size() > MAX_SAMPLES || nowMs <= 0L) return null;
        Map<String, Integer> now = normalize(live);
        if (now.size() < 3) return null;
        List<Observation> valid = new ArrayList<>();
        // firstSeen keeps the first valid sample for each access point. A later sample that places
        // the same access point farther away than both accuracies plus 500 m marks it ambiguous;
        // for example, accuracies of 20 and 30 allow 550 m.
        Map<String, Sample> firstSeen = new HashMap<>();
        Set<String> ambiguous = new HashSet<>();
        for (Sample sample : samples) {
            if (!valid(sample, nowMs)) continue;
            Map<String, Integer> readings = normalize(sample.readings);
            if (readings.size() < 3) continue;
            valid.add(new Observation(sample, readings));
            for (String id : readings.keySet()) {
                Sample first = firstSeen.get(id);
                if (first == null) { firstSeen.put(id, sample); continue; }
                if (distance(first.latitude, first.longitude, sample.latitude, sample.longitude)
                        > first.accuracy + 500f + sample.accuracy) ambiguous.add(id);
            }
        }
        // Ambiguous identifiers are removed from the live scan and skipped below, so they neither
        // match nor count as observed.
        for (String id : ambiguous) now.remove(id);
        if (now.size() < 3) return null;

        List<Candidate> candidates = new ArrayList<>();
        for (Observation observation : valid) {
            int common = 0;
            int observed = 0;
            double squared = 0.0;
            for (Map.Entry<String, Integer> ap : observation.readings.entrySet()) {
                if (ambiguous.contains(ap.getKey())) continue;
                observed++;
                Integer current = now.get(ap.getKey());
                if (current == null) continue;
                common++;
                double difference = current - ap.getValue();
                squared += difference * difference;
            }
            // The overlap must be at least three, at least 60% of the smaller scan, and at least
            // half of the live scan. For example, live 10, observed 8 and common 5 passes, since 5
            // ≥ 4.8 and 5 ≥ 5.
            if (common < 3 || common < Math.min(observed, now.size()) * 0.60
                    || common < now.size() * 0.50) continue;
            double rms = Math.sqrt(squared / common);
            if (rms > 12.0) continue;
            // coverage is the unmatched share of the larger scan. In that example, 1 - 5/10 = 0.5
            // adds 4, so a sample with rms 3 scores 7.
            double coverage = 1.0 - common / (double) Math.max(observed, now.size());
            candidates.add(new Candidate(observation.sample,
                    rms + coverage * 8.0, rms, common));
        }
        if (candidates.size() < 2) return null;
        // Sorting in ascending order puts the lowest score first, and that candidate anchors the
        // separation test and the longitude offsets.
        Collections.sort(candidates, Comparator.comparingDouble(candidateValue -> candidateValue.score));
        Candidate best = candidates.get(0);
        List<Candidate> selected = new ArrayList<>();
        Set<Long> sampleIds = new HashSet<>();
        long earliest = Long.MAX_VALUE;
        long latest = Long.MIN_VALUE;
        for (Candidate candidate : candidates) {
            // Only candidates within 4 points of the best score are used; because the list is
            // sorted, the loop stops at the first one beyond that.
            if (candidate.score > best.score + 4.0) break;
            double separation = distance(best.sample.latitude, best.sample.longitude,
                    candidate.sample.latitude, candidate.sample.longitude);
            // A near-best candidate more than 120 m away rejects the whole match, while one
            // between 80 and 120 m is only left out.
            if (separation > 120.0) return null;
            if (separation > 80.0) continue;
            // A sample id that appears more than once is counted only once.
            if (!sampleIds.add(candidate.sample.id)) continue;
            selected.add(candidate);
            earliest = Math.min(earliest, candidate.sample.recordedAt);
            latest = Math.max(latest, candidate.sample.recordedAt);
        }
        // The earliest and latest selected recordings must be at least 30 s apart.
        if (selected.size() < 2 || latest - earliest < 30_000L) return null;

        // Score-weighted mean of the selected samples; longitude is averaged
        // as a wrapped offset from the best sample.
        double weight = 0.0;
        double meanLatitude = 0.0;
        double longitudeDelta = 0.0;
        for (Candidate candidate : selected) {
            // Lower scores weigh more: a score of 0 weighs 1, and a score of 3 weighs 0.25.
            double vote = 1.0 / (candidate.score + 1.0);
            weight += vote;
            meanLatitude += candidate.sample.latitude * vote;
            // Adding 540 keeps the operand positive and maps the difference into -180 to 180. With
            // best 179 and candidate -179, the offset is +2 rather than -358.
            longitudeDelta += ((candidate.sample.longitude
                    - best.sample.longitude + 540.0) % 360.0 - 180.0) * vote;
        }
        meanLatitude /= weight;
        double meanLongitude = (best.sample.longitude
                + longitudeDelta / weight + 540.0) % 360.0 - 180.0;
        // The radius starts at 35 m and grows to cover each selected sample's accuracy plus 25 m,
        // twice its rms, and its distance from the mean. For example, accuracy 20, rms 4 and 10 m
        // off gives 63 m.
        double radius = 35.0;
        int commonAps = Integer.MAX_VALUE;
        for (Candidate candidate : selected) {
            radius = Math.max(radius, candidate.sample.accuracy + 25.0f
                    + candidate.rms * 2.0 + distance(meanLatitude, meanLongitude,
                    candidate.sample.latitude, candidate.sample.longitude));
            commonAps = Math.min(commonAps, candidate.common);
        }
        if (radius > 150.0) return null;
        // When a recent network hint is available, the match must lie near it.
        if (validHint(hint, nowMs)) {
            // Example: hint accuracy 50 and radius 60 allow max(400, 330) = 400 m. Each second of
            // hint age adds 40 m, so a 10 s old hint allows 800 m.
            double allowed = Math.max(400.0, (hint.accuracy + radius) * 3.0)
                    + (nowMs - hint.wallMs) * 40L / 1000.0;
            if (distance(meanLatitude, meanLongitude, hint.latitude, hint.longitude)
                    > allowed) return null;
        }
        return new Match(meanLatitude, meanLongitude, (float) radius, commonAps);
    }

    /**
     * Requires a recording time after 0 and no later than now, an age of at most MAX_AGE_MS, valid
     * coordinates, and an accuracy above 0 and at most 50 m.
     */
    private static boolean valid(Sample sample, long nowMs) {
        return sample != null && sample.recordedAt > 0L && sample.recordedAt <= nowMs
                && nowMs - sample.recordedAt <= MAX_AGE_MS
                && coordinate(sample.latitude, sample.longitude)
                && Float.isFinite(sample.accuracy) && sample.accuracy > 0f
                && sample.accuracy <= 50f;
    }

    /**
     * Requires a network, non-mock fix with accuracy up to 1000 m and a wall time at most 20 s
     * old.
     */
    private static boolean validHint(LocationGuard.Fix hint, long nowMs) {
        return hint != null && hint.network && !hint.mock
                && coordinate(hint.latitude, hint.longitude)
                && Float.isFinite(hint.accuracy) && hint.accuracy > 0f
                && hint.accuracy <= 1000f && hint.wallMs > 0L
                && hint.wallMs <= nowMs && nowMs - hint.wallMs <= 20_000L;
    }

    private static boolean coordinate(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0;
    }

    /**
     * Returns an empty map for a null list or more than 128 readings. Otherwise it skips readings
     * with empty or over-long identifiers or levels outside -95 to -20, keeps the strongest level
     * for each repeated identifier, and trims to MAX_APS. Level ties are broken by identifier, so
     * list order doesn't change which readings are kept.
     */
    private static Map<String, Integer> normalize(List<Reading> readings) {
        Map<String, Integer> normalized = new HashMap<>();
        if (readings == null || readings.size() > 128) return normalized;
        for (Reading reading : readings) {
            if (reading == null || reading.id == null
                    || reading.id.isEmpty() || reading.id.length() > 128
                    || reading.level < -95 || reading.level > -20) continue;
            Integer current = normalized.get(reading.id);
            if (current == null || reading.level > current) {
                normalized.put(reading.id, reading.level);
            }
        }
        if (normalized.size() <= MAX_APS) return normalized;
        List<Map.Entry<String, Integer>> strongest = new ArrayList<>(normalized.entrySet());
        strongest.sort((first, second) -> {
            int level = Integer.compare(second.getValue(), first.getValue());
            if (level != 0) return level;
            return first.getKey().compareTo(second.getKey());
        });
        normalized.clear();
        for (int i = 0; i < MAX_APS; i++) {
            normalized.put(strongest.get(i).getKey(), strongest.get(i).getValue());
        }
        return normalized;
    }

    /**
     * Great-circle distance by the haversine formula. a is clamped to 0..1 so that rounding can't
     * make sqrt or asin return NaN.
     */
    private static double distance(double latitude, double longitude,
                                   double otherLatitude, double otherLongitude) {
        double dLatitude = Math.toRadians(otherLatitude - latitude);
        double dLongitude = Math.toRadians(otherLongitude - longitude);
        double a = Math.sin(dLatitude / 2) * Math.sin(dLatitude / 2)
                + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(otherLatitude))
                * Math.sin(dLongitude / 2) * Math.sin(dLongitude / 2);
        return 12_742_017.6 * Math.asin(Math.sqrt(Math.max(0.0, Math.min(1.0, a))));
    }
}
