/*
 * Stand-in for Yandex MapKit (no registry serves it): an error: the key is missing.
 */
package com.yandex.runtime.network;

import com.yandex.runtime.Error;

public interface UnauthorizedError extends Error {
}
