// Stand-in for the ISC bridge's method annotation (outside code, not served by any registry).
package com.tds.common.isc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names a static method (or a Kotlin object's method) that callers reach through the bridge. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IscMethod {
    String value();
}
