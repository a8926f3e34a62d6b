/*
 * Stand-in for Yandex MapKit (no registry serves it): the length and time of a route.
 */
package com.yandex.mapkit.directions.driving;

import com.yandex.mapkit.LocalizedValue;

public class Weight {
    private final LocalizedValue distance, time;

    Weight(LocalizedValue distance, LocalizedValue time) { this.distance = distance; this.time = time; }
    public LocalizedValue getDistance() { return distance; }
    public LocalizedValue getTimeWithTraffic() { return time; }
}
