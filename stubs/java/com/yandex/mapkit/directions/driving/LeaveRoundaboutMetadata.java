/*
 * Stand-in for Yandex MapKit (no registry serves it): the exit of a roundabout.
 */
package com.yandex.mapkit.directions.driving;

public class LeaveRoundaboutMetadata {
    public int getExitNumber() { return 0; }
}
