/*
 * Stand-in for Yandex MapKit (no registry serves it): the logo's side.
 */
package com.yandex.mapkit.logo;

public enum HorizontalAlignment { LEFT }
