/*
 * Stand-in for Yandex MapKit (no registry serves it): an address by its parts.
 */
package com.yandex.mapkit.search;

import java.util.List;

/**
 * Each component here carries a single kind from only five, while MapKit's Kind also has REGION,
 * PROVINCE, DISTRICT and more.
 */
public class Address {
    public static class Component {
        public enum Kind { COUNTRY, LOCALITY, STREET, ROUTE, HOUSE }

        private final String name;
        private final List<Kind> kinds;

        Component(String name, Kind kind) { this.name = name; this.kinds = List.of(kind); }
        public String getName() { return name; }
        public List<Kind> getKinds() { return kinds; }
    }

    private final List<Component> components;
    private final String countryCode, formattedAddress;

    Address(List<Component> components, String countryCode, String formattedAddress) {
        this.components = components; this.countryCode = countryCode; this.formattedAddress = formattedAddress;
    }

    public List<Component> getComponents() { return components; }
    public String getCountryCode() { return countryCode; }
    public String getFormattedAddress() { return formattedAddress; }
}
