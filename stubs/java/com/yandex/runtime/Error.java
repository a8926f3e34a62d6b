/*
 * Stand-in for Yandex MapKit (no registry serves it): an error passed to the failure callbacks.
 */
package com.yandex.runtime;

public interface Error {
    boolean isValid();
}
