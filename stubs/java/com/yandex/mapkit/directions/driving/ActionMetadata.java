/*
 * Stand-in for Yandex MapKit (no registry serves it): the details of a manoeuvre; the plain router makes no roundabouts.
 */
package com.yandex.mapkit.directions.driving;

public class ActionMetadata {
    public LeaveRoundaboutMetadata getLeaveRoundaboutMetadata() { return null; }
}
