/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): a style source.
 */
package org.maplibre.android.style.sources;

public abstract class Source {
    protected Source(String id) { }
}
