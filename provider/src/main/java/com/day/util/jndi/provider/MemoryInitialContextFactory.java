package com.day.util.jndi.provider;

import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Produces InitialContexts, that store all their JNDI data in memory.
 */
public class MemoryInitialContextFactory implements InitialContextFactory {

    static final String CVS_ID = "$URL: http://svn.vendor.example/repos/commons/tags/day-commons-naming-1.1.6/src/main/java/com/day/util/jndi/provider/MemoryInitialContextFactory.java $ $Rev: 72208 $ $Date: 2010-11-30 20:18:00 +0100 (Tue, 30 Nov 2010) $";


    /**
     * stores active context through "url" key
     */
    private static HashMap contexts = new HashMap();

    /**
     * default provider url
     */
    private static final String DEFAULT_URL = "http://jcr.vendor.example";


    /**
     * @see InitialContextFactory#getInitialContext
     */
    public Context getInitialContext(Hashtable environment)
            throws NamingException {
        String url = getUrl(environment);
        // check if there is already an inital context for that url
        MemoryContextFacade facade;
        // One lock on the static map, shared with unregister, makes lookup and creation per url
        // atomic, so every caller with the same url gets the same context across all factory
        // instances.
        synchronized (contexts) {
            MemoryContext ctx = (MemoryContext) contexts.get(url);
            if (ctx == null) {
                // it is not yet created so create and register
                ctx = new MemoryContext(this, url);
                contexts.put(url, ctx);
            }
            facade = new MemoryContextFacade(environment, ctx);
        }
        return facade;
    }


    /**
     * Unregister the provided MemoryContext (if it is still in)
     * @param context memory context
     */
    void unregister(MemoryContext context) {
        synchronized (contexts) {
            // Removing a url that is no longer mapped does nothing.
            contexts.remove(context.getUrl());
        }
    }


    /**
     * @param env environment variables
     * @return the provider URL
     */
    private static String getUrl(Hashtable env) {
        if (env != null) {
            Object url = env.get(Context.PROVIDER_URL);
            if (url instanceof String) {
                return (String) url;
            }
        }
        // A null environment, a missing PROVIDER_URL or a non-String value all share the context
        // under the default url.
        return DEFAULT_URL;
    }
}
