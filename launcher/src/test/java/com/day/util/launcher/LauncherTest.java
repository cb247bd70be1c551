/*
 * Tests the launcher against a temporary home folder: how setupHomeDir finds launcher.home, which
 * URLs createClassLoader collects, and that run calls a main class with the given arguments. Each
 * test changes system properties or the context class loader, so setUp saves both and tearDown
 * restores them.
 */
package com.day.util.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Properties saved;
    private ClassLoader savedLoader;
    private File home;

    /**
     * Main class run by the launcher in the tests.
     */
    public static class Main {
        /**
         * Static because main is static; the values stay here for the test to read after run
         * returns.
         */
        static String[] args;
        static ClassLoader loader;

        public static void main(String[] args) {
            Main.args = args;
            loader = Thread.currentThread().getContextClassLoader();
        }
    }

    @Before
    public void setUp() throws Exception {
        // The clone keeps the old values, so tearDown can undo any class path or launcher property
        // a test sets.
        saved = (Properties) System.getProperties().clone();
        savedLoader = Thread.currentThread().getContextClassLoader();
        System.clearProperty("launcher.home");
        // Canonical because the tests compare this path as a string with launcher.home.
        home = tmp.newFolder("home").getCanonicalFile();
    }

    @After
    public void tearDown() {
        System.setProperties(saved);
        // run changes the thread's context class loader, as runsMainClassWithArguments shows, so
        // it is put back here.
        Thread.currentThread().setContextClassLoader(savedLoader);
    }

    @Test
    public void homeFromJarOnClassPath() throws Exception {
        // The jar is never created; the test expects its class path entry alone to yield home, the
        // parent of its bin folder.
        String jar = new File(home, "bin/launcher.jar").getPath();
        System.setProperty("java.class.path", "other.jar" + File.pathSeparator + jar);
        new Launcher(new String[0]).setupHomeDir();
        assertEquals(home.getPath(), System.getProperty("launcher.home"));

        System.clearProperty("launcher.home");
        System.setProperty("java.class.path", jar + File.pathSeparator + "other.jar");
        // Now the jar comes first and launcher.jar holds a slash-delimited pattern that must match
        // the bin/launcher.jar entry.
        System.setProperty("launcher.jar", "/.*bin.l[a-z]+\\.jar/");
        new Launcher(new String[0]).setupHomeDir();
        assertEquals(home.getPath(), System.getProperty("launcher.home"));
    }

    @Test
    public void noJarAndNoHomeFails() throws Exception {
        System.setProperty("java.class.path", "other.jar");
        try {
            new Launcher(new String[0]).setupHomeDir();
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void classLoaderHoldsClassesAndLibraries() throws Exception {
        new File(home, "lib").mkdir();
        new File(home, "lib/a.jar").createNewFile();
        new File(home, "lib/b.zip").createNewFile();
        // c.txt checks that only the .jar and .zip files of lib are taken.
        new File(home, "lib/c.txt").createNewFile();
        System.setProperty("launcher.home", home.getPath());
        Launcher launcher = new Launcher(new String[0]);
        launcher.setupHomeDir();
        URL[] urls = ((URLClassLoader) launcher.createClassLoader()).getURLs();
        // home/classes comes first though the folder is never created; the two libraries follow in
        // either order, hence the joined string check.
        assertEquals(3, urls.length);
        assertEquals(new File(home, "classes").toURI().toURL(), urls[0]);
        String libs = urls[1].getFile() + " " + urls[2].getFile();
        assertTrue(libs.contains("/lib/a.jar") && libs.contains("/lib/b.zip"));
    }

    @Test
    public void runsMainClassWithArguments() {
        System.setProperty("launcher.home", home.getPath());
        System.setProperty("launcher.main.class", Main.class.getName());
        String[] args = new String[] { "hello", "world" };
        new Launcher(args).run();
        assertArrayEquals(args, Main.args);
        // Main saw this loader during its call, and it must still be the context loader after run
        // returns.
        assertSame(Main.loader, Thread.currentThread().getContextClassLoader());
        assertEquals(URLClassLoader.class, Main.loader.getClass());
    }
}
