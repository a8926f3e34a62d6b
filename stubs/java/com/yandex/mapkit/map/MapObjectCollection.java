/*
 * Stand-in for Yandex MapKit (no registry serves it): a group of map objects; nothing is drawn.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Polyline;

public class MapObjectCollection extends MapObject {
    public CircleMapObject addCircle(Circle circle) { return new CircleMapObject(); }
    public PlacemarkMapObject addPlacemark() { return new PlacemarkMapObject(); }
    public PolylineMapObject addPolyline(Polyline polyline) { return new PolylineMapObject(); }
    public MapObjectCollection addCollection() { return new MapObjectCollection(); }
    public void clear() { }
}
