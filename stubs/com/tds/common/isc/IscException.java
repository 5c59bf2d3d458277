// Stand-in for the ISC bridge's error (outside code, not served by any registry).
package com.tds.common.isc;

/** Thrown when a service or method is unknown, or the call itself fails. */
public class IscException extends RuntimeException {
    public IscException(String message, Throwable cause) {
        super(message, cause);
    }
}
