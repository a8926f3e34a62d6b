/*
 * Stand-in for Yandex MapKit (no registry serves it): an error: nothing was found.
 */
package com.yandex.runtime.network;

import com.yandex.runtime.Error;

public interface NotFoundError extends Error {
}
