/*
 * Picks which guarded fix the map may draw and builds the polygon for its accuracy circle.
 */
package il.dorreren;

final class GuardMapPosition {
    /**
     * Returns the fix to draw: a non-network fix while healthy or a network
     * fix in fallback, only when it is plausible, not mocked and still fresh.
     */
    static LocationGuard.Fix select(boolean guardEnabled, LocationGuard.Result result,
            long elapsedMs) {
        if (!guardEnabled || result == null || result.position == null
                || result.position.mock) return null;
        LocationGuard.Fix position = result.position;
        if (!Double.isFinite(position.latitude) || !Double.isFinite(position.longitude)
                || Math.abs(position.latitude) > 90
                || Math.abs(position.longitude) > 180
                || !Float.isFinite(position.accuracy) || position.accuracy <= 0f) return null;
        // Only a device fix in HEALTHY or a network fix in FALLBACK qualifies; every other pairing
        // draws nothing.
        boolean direct = result.state == LocationGuard.State.HEALTHY
                && !position.network;
        boolean fallback = result.state == LocationGuard.State.FALLBACK
                && position.network;
        if (!direct && !fallback) return null;
        return LocationGuard.fresh(position, elapsedMs,
                LocationGuard.maxAge(position)) ? position : null;
    }

    /** Closed ring of [longitude, latitude] points approximating the accuracy circle. */
    static double[][] accuracyRing(LocationGuard.Fix position) {
        // 64 samples plus a repeat of the first point close the ring for polygon rendering.
        final int samples = 64;
        final double earthMetres = 6_371_008.8;
        double latitude = Math.toRadians(position.latitude);
        double longitude = Math.toRadians(position.longitude);
        // Angular radius on a sphere of mean Earth radius, so 100 m gives about 1.57e-5 radians.
        double angular = position.accuracy / earthMetres;
        double[][] ring = new double[samples + 1][2];
        for (int i = 0; i < samples; i++) {
            double bearing = 2.0 * Math.PI * i / samples;
            // Spherical destination-point formula, moving the angular distance along each bearing
            // from the centre.
            double lat = Math.asin(Math.sin(latitude) * Math.cos(angular)
                    + Math.cos(latitude) * Math.sin(angular) * Math.cos(bearing));
            double lng = longitude + Math.atan2(
                    Math.sin(bearing) * Math.sin(angular) * Math.cos(latitude),
                    Math.cos(angular) - Math.sin(latitude) * Math.sin(lat));
            ring[i][0] = Math.toDegrees(lng);
            ring[i][1] = Math.toDegrees(lat);
        }
        ring[samples][0] = ring[0][0];
        ring[samples][1] = ring[0][1];
        return ring;
    }

    private GuardMapPosition() {}
}
