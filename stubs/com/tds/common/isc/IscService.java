// Stand-in for the ISC bridge's service annotation (outside code, not served by any registry).
package com.tds.common.isc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the service under which IscServiceManager.register files the class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IscService {
    String value();
}
