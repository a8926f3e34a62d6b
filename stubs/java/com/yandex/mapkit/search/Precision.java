/*
 * Stand-in for Yandex MapKit (no registry serves it): how exactly an address was found.
 */
package com.yandex.mapkit.search;

public enum Precision { EXACT, NUMBER }
