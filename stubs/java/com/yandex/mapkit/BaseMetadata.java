/*
 * Stand-in for Yandex MapKit (no registry serves it): a metadata item of a map object.
 */
package com.yandex.mapkit;

public interface BaseMetadata {
}
