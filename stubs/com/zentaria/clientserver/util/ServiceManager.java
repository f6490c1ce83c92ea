// Stand-in for the client/server service registry: a plain name -> service map that the host
// fills; a service nobody registered is null.
package com.zentaria.clientserver.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum ServiceManager {
    INSTANCE;

    private final Map<String, Object> services = new ConcurrentHashMap<>();

    /** The service registered under name (by convention the class name of its type), or null. */
    public Object getService(final String name) {
        return this.services.get(name);
    }

    /** Host: registers (or with null removes) the service for name. */
    public void registerService(final String name, final Object service) {
        if (service == null) {
            this.services.remove(name);
        }
        else {
            this.services.put(name, service);
        }
    }
}
