/*
 * Numeric codes that SchemeDispatcher puts into SchemeResult.Error when dispatch fails.
 */
package com.xd.intl.common.scheme

object SchemeErrorCode {
    const val NO_HANDLER_FOUND = 1002
    const val HANDLER_EXCEPTION = 1003
}
