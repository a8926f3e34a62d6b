/*
 * Stand-in for Yandex MapKit (no registry serves it): the figures of a finished map load.
 */
package com.yandex.mapkit.map;

public class MapLoadStatistics {
}
