/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): a style source.
 */
package org.maplibre.android.style.sources;

public abstract class Source {
    private final String id;

    protected Source(String id) { this.id = id; }
    public String getId() { return id; }
}
