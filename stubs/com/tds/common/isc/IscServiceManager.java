// Stand-in for the ISC bridge (outside code, not served by any registry): a small registry over
// reflection. register() files a class under its @IscService name; service(name).method(m).call(args)
// finds the @IscMethod named m whose parameters take the arguments and invokes it.
package com.tds.common.isc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IscServiceManager {
    private static final Map<String, Class<?>> SERVICES = new ConcurrentHashMap<>();

    private IscServiceManager() {
    }

    public static void register(Class<?> serviceClass) {
        IscService service = serviceClass.getAnnotation(IscService.class);
        if (service == null) {
            throw new IscException(serviceClass.getName() + " has no @IscService", null);
        }
        SERVICES.put(service.value(), serviceClass);
    }

    public static Service service(String name) {
        Class<?> serviceClass = SERVICES.get(name);
        if (serviceClass == null) {
            throw new IscException("service not registered: " + name, null);
        }
        return new Service(serviceClass);
    }

    public static final class Service {
        private final Class<?> serviceClass;

        private Service(Class<?> serviceClass) {
            this.serviceClass = serviceClass;
        }

        public Call method(String name) {
            return new Call(serviceClass, name);
        }
    }

    public static final class Call {
        private final Class<?> serviceClass;
        private final String name;

        private Call(Class<?> serviceClass, String name) {
            this.serviceClass = serviceClass;
            this.name = name;
        }

        public Object call(Object... args) {
            for (Method m : serviceClass.getMethods()) {
                IscMethod iscMethod = m.getAnnotation(IscMethod.class);
                if (iscMethod == null || !iscMethod.value().equals(name) || !accepts(m.getParameterTypes(), args)) {
                    continue;
                }
                try {
                    return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : instance(), args);
                } catch (InvocationTargetException e) {
                    throw new IscException(name + " failed: " + e.getCause(), e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IscException(name + " failed: " + e, e);
                }
            }
            throw new IscException("method not found: " + serviceClass.getSimpleName() + "." + name, null);
        }

        /** A Kotlin object's INSTANCE, else a new instance. */
        private Object instance() throws ReflectiveOperationException {
            try {
                return serviceClass.getField("INSTANCE").get(null);
            } catch (NoSuchFieldException e) {
                return serviceClass.getDeclaredConstructor().newInstance();
            }
        }

        private static boolean accepts(Class<?>[] types, Object[] args) {
            if (types.length != args.length) {
                return false;
            }
            for (int i = 0; i < types.length; i++) {
                if (args[i] != null && !wrap(types[i]).isInstance(args[i])) {
                    return false;
                }
            }
            return true;
        }

        private static Class<?> wrap(Class<?> type) {
            if (!type.isPrimitive()) return type;
            if (type == int.class) return Integer.class;
            if (type == boolean.class) return Boolean.class;
            if (type == long.class) return Long.class;
            if (type == double.class) return Double.class;
            if (type == float.class) return Float.class;
            return Object.class;
        }
    }
}
