/*
 * Stand-in for MapLibre Android (its native renderer cannot load on a JVM): makes layer properties.
 */
package org.maplibre.android.style.layers;

public final class PropertyFactory {
    public static PropertyValue<String> fillColor(int color) { return new PropertyValue<>("fill-color", String.format("#%08X", color)); }
    public static PropertyValue<String> fillOutlineColor(int color) { return new PropertyValue<>("fill-outline-color", String.format("#%08X", color)); }
    public static PropertyValue<String> circleColor(int color) { return new PropertyValue<>("circle-color", String.format("#%08X", color)); }
    public static PropertyValue<String> circleStrokeColor(int color) { return new PropertyValue<>("circle-stroke-color", String.format("#%08X", color)); }
    public static PropertyValue<String> backgroundColor(int color) { return new PropertyValue<>("background-color", String.format("#%08X", color)); }
    public static PropertyValue<String> textColor(int color) { return new PropertyValue<>("text-color", String.format("#%08X", color)); }
    public static PropertyValue<String> textHaloColor(int color) { return new PropertyValue<>("text-halo-color", String.format("#%08X", color)); }
    public static PropertyValue<String> lineColor(int color) { return new PropertyValue<>("line-color", String.format("#%08X", color)); }
    public static PropertyValue<Float> fillOpacity(Float value) { return new PropertyValue<>("fill-opacity", value); }
    public static PropertyValue<Float> circleRadius(Float value) { return new PropertyValue<>("circle-radius", value); }
    public static PropertyValue<Float> circleStrokeWidth(Float value) { return new PropertyValue<>("circle-stroke-width", value); }
    public static PropertyValue<Float> iconOpacity(Float value) { return new PropertyValue<>("icon-opacity", value); }
    public static PropertyValue<Float> iconRotate(Float value) { return new PropertyValue<>("icon-rotate", value); }
    public static PropertyValue<Float> textHaloWidth(Float value) { return new PropertyValue<>("text-halo-width", value); }
    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) { return new PropertyValue<>("icon-allow-overlap", value); }
    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) { return new PropertyValue<>("icon-ignore-placement", value); }
    public static PropertyValue<String> iconImage(String value) { return new PropertyValue<>("icon-image", value); }
    public static PropertyValue<String> iconRotationAlignment(String value) { return new PropertyValue<>("icon-rotation-alignment", value); }

    private PropertyFactory() {}
}
