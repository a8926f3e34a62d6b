/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): the map controls.
 */
package org.maplibre.android.maps;

public final class UiSettings {
    public void setLogoEnabled(boolean enabled) { }
    public void setCompassEnabled(boolean enabled) { }
    public void setAttributionEnabled(boolean enabled) { }
}
