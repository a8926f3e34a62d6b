/*
 * Keeps a map heading from successive fixes. While moving it uses the reported bearing, and
 * otherwise the bearing from an anchor fix to the current one once they lie far enough apart. The
 * last course persists between calls, so sensorBearing serves only until a course exists.
 */
package il.dorreren;

final class GuardMapHeading {
    private LocationGuard.Fix anchor;
    private float course = Float.NaN;

    float update(LocationGuard.Fix current, float sensorBearing) {
        if (current == null) {
            anchor = null;
            course = Float.NaN;
            return Float.NaN;
        }
        if (current.network) {
            anchor = null;
            course = Float.NaN;
            return current.speed >= 1f && Float.isFinite(current.bearing)
                    ? normalize(current.bearing) : Float.NaN;
        }
        // The anchor is dropped when time runs backwards or it is over 15 s old.
        if (anchor != null && (current.elapsedMs < anchor.elapsedMs
                || current.elapsedMs - anchor.elapsedMs > 15_000)) anchor = null;

        if (current.speed >= 1f && Float.isFinite(current.bearing)) {
            course = normalize(current.bearing);
            anchor = current;
        } else if (anchor == null) {
            anchor = current;
        } else if (current.elapsedMs > anchor.elapsedMs) {
            double distance = LocationGuard.metres(anchor, current);
            // Needs unknown (negative) or moving speed and a displacement beyond both accuracies;
            // accuracies 4 and 5 require 13.5 m.
            if ((current.speed < 0f || current.speed >= 1f)
                    && distance >= Math.max(8.0,
                    (anchor.accuracy + current.accuracy) * 1.5)) {
                double from = Math.toRadians(anchor.latitude);
                double to = Math.toRadians(current.latitude);
                double delta = Math.toRadians(current.longitude - anchor.longitude);
                double y = Math.sin(delta) * Math.cos(to);
                double x = Math.cos(from) * Math.sin(to)
                        - Math.sin(from) * Math.cos(to) * Math.cos(delta);
                course = normalize((float) Math.toDegrees(Math.atan2(y, x)));
                anchor = current;
            } else if (current.speed >= 0f && current.speed < 1f) {
                anchor = current;
            }
        }

        if (Float.isFinite(course)) return course;
        return Float.isFinite(sensorBearing) ? normalize(sensorBearing) : Float.NaN;
    }

    /**
     * Smallest angle between two bearings, in [0, 180]: 350 and 10 give 20.
     */
    static double difference(double first, double second) {
        return Math.abs(((first - second) % 360.0 + 540.0) % 360.0 - 180.0);
    }

    static float normalize(float value) {
        return ((value % 360f) + 360f) % 360f;
    }
}
