/*
 * Stand-in for Yandex MapKit (no registry serves it): a place found by the search.
 */
package com.yandex.mapkit;

import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.runtime.TypeDictionary;

import java.util.List;

/**
 * Returns the name, description text, geometry, bounding box and metadata exactly as passed to its
 * constructor.
 */
public class GeoObject {
    private final String name, descriptionText;
    private final List<Geometry> geometry;
    private final BoundingBox boundingBox;
    private final TypeDictionary<BaseMetadata> metadata;

    public GeoObject(String name, String descriptionText, List<Geometry> geometry,
            BoundingBox boundingBox, TypeDictionary<BaseMetadata> metadata) {
        this.name = name; this.descriptionText = descriptionText; this.geometry = geometry;
        this.boundingBox = boundingBox; this.metadata = metadata;
    }

    public String getName() { return name; }
    public String getDescriptionText() { return descriptionText; }
    public List<Geometry> getGeometry() { return geometry; }
    public BoundingBox getBoundingBox() { return boundingBox; }
    public TypeDictionary<BaseMetadata> getMetadataContainer() { return metadata; }
}
