/*
 * Tests the memory provider through InitialContext, given the factory class and a provider URL.
 * Contexts opened with the same URL are expected to share bindings, and those bindings are dropped
 * once every context of that URL is closed.
 */
package com.day.util.jndi.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

import org.junit.Test;

/**
 * Uses the provider through the JDK's InitialContext.
 */
public class MemoryInitialContextFactoryTest {

    private static Context open(String url) throws NamingException {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, MemoryInitialContextFactory.class.getName());
        env.put(Context.PROVIDER_URL, url);
        // Each call yields a new context that counts as a reference of the URL's shared bindings
        // until it is closed.
        return new InitialContext(env);
    }

    @Test
    public void contextsOfOneUrlShareBindings() throws Exception {
        Context a = open("mem://shared");
        Context b = open("mem://shared");
        Context other = open("mem://other");
        a.bind("x", "1");
        assertEquals("1", b.lookup("x"));
        try {
            other.lookup("x");
            fail();
        } catch (NameNotFoundException e) {
            // other url, other bindings
        }
        a.close();
        b.close();
        other.close();
    }

    @Test
    public void bindLookupRenameList() throws Exception {
        Context ctx = open("mem://ops");
        ctx.bind("a", "1");
        try {
            ctx.bind("a", "2");
            fail();
        } catch (NameAlreadyBoundException e) {
            // bound
        }
        // rebind replaces the bound value, where bind refused to.
        ctx.rebind("a", "3");
        assertEquals("3", ctx.lookup("a"));
        ctx.bind("b", "4");
        try {
            ctx.rename("a", "b");
            fail();
        } catch (NameAlreadyBoundException e) {
            // target bound
        }
        ctx.rename("a", "c");
        try {
            // rename looks up the old name first, so a missing source fails with
            // NameNotFoundException before anything is bound.
            ctx.rename("a", "d");
            fail();
        } catch (NameNotFoundException e) {
            // source gone
        }
        assertEquals("3", ctx.lookup("c"));
        ctx.unbind("b");
        // Unbinding a name that is no longer bound is not an error.
        ctx.unbind("b");
        NamingEnumeration list = ctx.list("");
        NameClassPair pair = (NameClassPair) list.next();
        assertEquals("c", pair.getName());
        // The class name is that of the bound value, here a String.
        assertEquals(String.class.getName(), pair.getClassName());
        assertFalse(list.hasMore());
        try {
            // Only the empty name denotes a context in the flat namespace.
            ctx.list("c");
            fail();
        } catch (NotContextException e) {
            // flat namespace
        }
        ctx.close();
    }

    @Test
    public void lastCloseDropsBindings() throws Exception {
        Context a = open("mem://dropped");
        Context b = open("mem://dropped");
        a.bind("x", "1");
        a.close();
        // Closing a alone leaves b's reference, so the binding survives.
        assertEquals("1", b.lookup("x"));
        b.close();
        Context c = open("mem://dropped");
        // After the last close, a new context of the same URL starts empty.
        assertFalse(c.list("").hasMore());
        c.close();
    }
}
