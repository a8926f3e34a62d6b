/*
 * Stand-in for Yandex MapKit (no registry serves it): a group of map objects; it keeps them in order.
 */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Circle;
import com.yandex.mapkit.geometry.Polyline;

import java.util.ArrayList;
import java.util.List;

public class MapObjectCollection extends MapObject {
    private final List<MapObject> objects = new ArrayList<>();

    private <T extends MapObject> T add(T object) { objects.add(object); return object; }

    public CircleMapObject addCircle(Circle circle) { return add(new CircleMapObject()); }
    public PlacemarkMapObject addPlacemark() { return add(new PlacemarkMapObject()); }
    public PolylineMapObject addPolyline(Polyline polyline) { return add(new PolylineMapObject(polyline)); }
    public MapObjectCollection addCollection() { return add(new MapObjectCollection()); }
    public void clear() { objects.clear(); }
    public List<MapObject> getObjects() { return objects; }
}
