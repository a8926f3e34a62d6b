/*
 * Stand-in for Yandex MapKit (no registry serves it): where the search runs.
 */
package com.yandex.mapkit.search;

public enum SearchManagerType { ONLINE }
