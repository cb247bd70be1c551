package com.day.util.jndi.provider;

import java.util.Hashtable;

/**
 * This MemoryContext is the objects that holds the naming
 * data an implementation based on a hashtable.
 */
class MemoryContext extends Hashtable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * the intitial context factory that keeps this object in its map
     */
    private transient MemoryInitialContextFactory factory;

    /**
     * the url as key
     */
    private final String url;

    /**
     * reference counter to unregister at factory if not needed anymore
     */
    private transient int refCounter;


    /**
     * Constructs a context object with a reference to the creating factory
     * and the unique url (used as the key for registration in the factory).
     * @param factory creating factory
     * @param url unique url (i.e. its a means to distinguish between different contexts)
     */
    MemoryContext(MemoryInitialContextFactory factory, String url) {
        this.factory = factory;
        this.url = url;
    }

    /**
     * Increase refcounter
     */
    synchronized void ref() {
        // Registration happens at creation, not here, so a context that is never ref'd stays in
        // the factory map.
        refCounter++;
    }


    /**
     * Decrease refcounter. If 0 do unregister
     */
    synchronized void deref() {
        refCounter--;
        // Unregisters only when the count falls to exactly zero, and factory is then cleared so
        // this happens at most once. The field is transient, so a deserialized copy never
        // unregisters.
        if (refCounter == 0 && factory != null) {
            factory.unregister(this);
            factory = null;
        }
    }


    /**
     * @return the "url"
     */
    public String getUrl() {
        return url;
    }
}
