/*
 * Stand-in for Yandex MapKit (no registry serves it): the address of a found place.
 */
package com.yandex.mapkit.search;

import com.yandex.mapkit.BaseMetadata;

public class ToponymObjectMetadata implements BaseMetadata {
    private final Address address;
    private final Precision precision;

    ToponymObjectMetadata(Address address, Precision precision) { this.address = address; this.precision = precision; }
    public Address getAddress() { return address; }
    public Precision getPrecision() { return precision; }
}
