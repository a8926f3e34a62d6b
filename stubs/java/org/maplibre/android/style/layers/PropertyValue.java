/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): a layer property; nothing is drawn with it.
 */
package org.maplibre.android.style.layers;

public class PropertyValue<T> {
}
