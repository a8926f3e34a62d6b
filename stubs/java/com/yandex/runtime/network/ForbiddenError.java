/*
 * Stand-in for Yandex MapKit (no registry serves it): an error: the key was refused.
 */
package com.yandex.runtime.network;

import com.yandex.runtime.Error;

public interface ForbiddenError extends Error {
}
