/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): makes layer properties.
 */
package org.maplibre.android.style.layers;

/**
 * Every factory here ignores its argument and returns an empty value, while MapLibre's factories
 * return a property that holds its name and value.
 */
public final class PropertyFactory {
    public static PropertyValue<String> fillColor(int color) { return new PropertyValue<>(); }
    public static PropertyValue<String> fillOutlineColor(int color) { return new PropertyValue<>(); }
    public static PropertyValue<String> circleColor(int color) { return new PropertyValue<>(); }
    public static PropertyValue<String> circleStrokeColor(int color) { return new PropertyValue<>(); }
    public static PropertyValue<String> backgroundColor(int color) { return new PropertyValue<>(); }
    public static PropertyValue<String> textColor(int color) { return new PropertyValue<>(); }
    public static PropertyValue<String> textHaloColor(int color) { return new PropertyValue<>(); }
    public static PropertyValue<String> lineColor(int color) { return new PropertyValue<>(); }
    public static PropertyValue<Float> fillOpacity(Float value) { return new PropertyValue<>(); }
    public static PropertyValue<Float> circleRadius(Float value) { return new PropertyValue<>(); }
    public static PropertyValue<Float> circleStrokeWidth(Float value) { return new PropertyValue<>(); }
    public static PropertyValue<Float> iconOpacity(Float value) { return new PropertyValue<>(); }
    public static PropertyValue<Float> iconRotate(Float value) { return new PropertyValue<>(); }
    public static PropertyValue<Float> textHaloWidth(Float value) { return new PropertyValue<>(); }
    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) { return new PropertyValue<>(); }
    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) { return new PropertyValue<>(); }
    public static PropertyValue<String> iconImage(String value) { return new PropertyValue<>(); }
    public static PropertyValue<String> iconRotationAlignment(String value) { return new PropertyValue<>(); }

    private PropertyFactory() {}
}
