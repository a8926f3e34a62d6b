/*
 * Stand-in for Yandex MapKit (no registry serves it): an error: no network.
 */
package com.yandex.runtime.network;

import com.yandex.runtime.Error;

public interface NetworkError extends Error {
}
