/*
 * Stand-in for Yandex MapKit (no registry serves it): a camera animation.
 */
package com.yandex.mapkit;

public class Animation {
    public enum Type { SMOOTH }

    public Animation(Type type, float duration) { }
}
