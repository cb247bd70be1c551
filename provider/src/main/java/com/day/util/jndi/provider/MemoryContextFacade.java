package com.day.util.jndi.provider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

/**
 * The context handed out by the factory. Every facade of one url works on
 * the same MemoryContext, whose keys are the names of a flat namespace.
 */
class MemoryContextFacade implements Context {

    /**
     * this context's own copy of the environment
     */
    private final Hashtable environment;

    /**
     * the shared bindings
     */
    private final MemoryContext ctx;

    /**
     * Creates a facade and counts it as a reference of the shared context.
     * @param environment environment, copied (may be null)
     * @param ctx shared memory context
     */
    MemoryContextFacade(Hashtable environment, MemoryContext ctx) {
        this.environment = environment == null ? new Hashtable() : (Hashtable) environment.clone();
        this.ctx = ctx;
        ctx.ref();
    }

    /**
     * @see Context#lookup(String)
     */
    public Object lookup(String name) throws NamingException {
        Object obj = ctx.get(name);
        if (obj == null) {
            throw new NameNotFoundException(name);
        }
        return obj;
    }

    /**
     * @see Context#lookup(Name)
     */
    public Object lookup(Name name) throws NamingException {
        return lookup(name.toString());
    }

    /**
     * @see Context#bind(String, Object)
     */
    public void bind(String name, Object obj) throws NamingException {
        synchronized (ctx) {
            if (ctx.containsKey(name)) {
                throw new NameAlreadyBoundException(name);
            }
            ctx.put(name, obj);
        }
    }

    /**
     * @see Context#bind(Name, Object)
     */
    public void bind(Name name, Object obj) throws NamingException {
        bind(name.toString(), obj);
    }

    /**
     * @see Context#rebind(String, Object)
     */
    public void rebind(String name, Object obj) throws NamingException {
        ctx.put(name, obj);
    }

    /**
     * @see Context#rebind(Name, Object)
     */
    public void rebind(Name name, Object obj) throws NamingException {
        rebind(name.toString(), obj);
    }

    /**
     * @see Context#unbind(String)
     */
    public void unbind(String name) throws NamingException {
        ctx.remove(name);
    }

    /**
     * @see Context#unbind(Name)
     */
    public void unbind(Name name) throws NamingException {
        unbind(name.toString());
    }

    /**
     * @see Context#rename(String, String)
     */
    public void rename(String oldName, String newName) throws NamingException {
        synchronized (ctx) {
            if (ctx.containsKey(newName)) {
                throw new NameAlreadyBoundException(newName);
            }
            ctx.put(newName, lookup(oldName));
            ctx.remove(oldName);
        }
    }

    /**
     * @see Context#rename(Name, Name)
     */
    public void rename(Name oldName, Name newName) throws NamingException {
        rename(oldName.toString(), newName.toString());
    }

    /**
     * @see Context#list(String)
     */
    public NamingEnumeration list(String name) throws NamingException {
        return enumerate(name, false);
    }

    /**
     * @see Context#list(Name)
     */
    public NamingEnumeration list(Name name) throws NamingException {
        return list(name.toString());
    }

    /**
     * @see Context#listBindings(String)
     */
    public NamingEnumeration listBindings(String name) throws NamingException {
        return enumerate(name, true);
    }

    /**
     * @see Context#listBindings(Name)
     */
    public NamingEnumeration listBindings(Name name) throws NamingException {
        return listBindings(name.toString());
    }

    /**
     * Lists the bindings of the flat namespace, the only context there is.
     * @param name name of the context, must be empty
     * @param bindings true for Binding, false for NameClassPair items
     * @return enumeration over a snapshot of the bindings
     * @throws NotContextException if the name is not empty
     */
    private NamingEnumeration enumerate(String name, boolean bindings) throws NamingException {
        if (name.length() > 0) {
            throw new NotContextException(name);
        }
        final ArrayList list = new ArrayList();
        synchronized (ctx) {
            Iterator iter = ctx.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry e = (Map.Entry) iter.next();
                String key = (String) e.getKey();
                list.add(bindings
                        ? new Binding(key, e.getValue())
                        : new NameClassPair(key, e.getValue().getClass().getName()));
            }
        }
        final Iterator iter = list.iterator();
        return new NamingEnumeration() {
            public boolean hasMore() {
                return iter.hasNext();
            }
            public Object next() {
                return iter.next();
            }
            public boolean hasMoreElements() {
                return iter.hasNext();
            }
            public Object nextElement() {
                return iter.next();
            }
            public void close() {
            }
        };
    }

    /**
     * The namespace is flat.
     * @see Context#destroySubcontext(String)
     */
    public void destroySubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException("flat namespace");
    }

    /**
     * @see Context#destroySubcontext(Name)
     */
    public void destroySubcontext(Name name) throws NamingException {
        destroySubcontext(name.toString());
    }

    /**
     * The namespace is flat.
     * @see Context#createSubcontext(String)
     */
    public Context createSubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException("flat namespace");
    }

    /**
     * @see Context#createSubcontext(Name)
     */
    public Context createSubcontext(Name name) throws NamingException {
        return createSubcontext(name.toString());
    }

    /**
     * @see Context#lookupLink(String)
     */
    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    /**
     * @see Context#lookupLink(Name)
     */
    public Object lookupLink(Name name) throws NamingException {
        return lookup(name);
    }

    /**
     * @see Context#getNameParser(String)
     */
    public NameParser getNameParser(String name) throws NamingException {
        return new NameParser() {
            public Name parse(String s) throws NamingException {
                return new CompositeName(s);
            }
        };
    }

    /**
     * @see Context#getNameParser(Name)
     */
    public NameParser getNameParser(Name name) throws NamingException {
        return getNameParser(name.toString());
    }

    /**
     * @see Context#composeName(Name, Name)
     */
    public Name composeName(Name name, Name prefix) throws NamingException {
        return ((Name) prefix.clone()).addAll(name);
    }

    /**
     * @see Context#composeName(String, String)
     */
    public String composeName(String name, String prefix) throws NamingException {
        return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
    }

    /**
     * @see Context#addToEnvironment(String, Object)
     */
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        return environment.put(propName, propVal);
    }

    /**
     * @see Context#removeFromEnvironment(String)
     */
    public Object removeFromEnvironment(String propName) throws NamingException {
        return environment.remove(propName);
    }

    /**
     * @see Context#getEnvironment()
     */
    public Hashtable getEnvironment() throws NamingException {
        return environment;
    }

    /**
     * Releases this reference of the shared context, which the factory drops
     * when the last one is closed.
     * @see Context#close()
     */
    public void close() throws NamingException {
        ctx.deref();
    }

    /**
     * @see Context#getNameInNamespace()
     */
    public String getNameInNamespace() throws NamingException {
        return "";
    }
}
