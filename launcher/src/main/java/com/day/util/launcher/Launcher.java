package com.day.util.launcher;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * The <code>Launcher</code> class is an application loader. It sets up a class
 * loader with well-known paths and preferences.
 *
 * The following properties influence the behaviour of the launcher:
 *
 * <ul>
 *   <li><code>launcher.verbose</code>
 *      <br>Activates verbose output</li>
 *
 *   <li><code>launcher.home</code>
 *      <br>Specifies the top of the installation directory hierarchy</li>
 *
 *   <li><code>launcher.main.class</code>
 *      <br>specifies the main application class, defaults to
 *          <code>com.day.util.console.platform.ShellApp</code></li>
 *
 *   <li><code>launcher.classes.dir</code>
 *      <br>directory where classes are to be searched (relative to home)
 *          defaults to <code>classes</code></li>
 *
 *   <li><code>launcher.lib.dir</code>
 *      <br>directory where libs are to be searched (relative to home)
 *          defaults to <code>lib</code></li>
 *
 *   <li><code>launcher.jar</code>
 *      <br>specifies the executable JAR file name, defaults to
 *          <code>launcher.jar</code>; used to find home</li>
 * </ul>
 */
public class Launcher {

    private final String[] args;
    private final boolean verbose;
    private String appHome;

    /** Property that specifies the main class. */
    private static final String MAIN_CLASS_NAME = "launcher.main.class";

    /** Property that specifies the classes directory. */
    private static final String CLASSES_DIR = "launcher.classes.dir";

    /** Property that specifies the libraries directory. */
    private static final String LIB_DIR = "launcher.lib.dir";

    /** Property that specifies the launcher JAR file. */
    private static final String LAUNCHER_JAR = "launcher.jar";

    /** Property that specifies home of the app. */
    private static final String LAUNCHER_HOME = "launcher.home";

    /** Property that specifies verbose output. */
    private static final String VERBOSE = "launcher.verbose";

    /** Delimiter line printed around the verbose configuration output. */
    private static final String DELIMETER =
        "-------------------------------------------------------------------";

    /**
     * Creates a new launcher. Note that if the system property
     * <code>launcher.verbose</code> is set, information
     * is printed by the launcher.
     *
     * @param args launcher arguments
     */
    public Launcher(String[] args) {
        this.args = args;
        // Any value enables verbose output, even "false"; only an unset property leaves it off.
        verbose = System.getProperty(VERBOSE) != null;
    }

    /**
     * Executes the launcher instance, based on the System properties
     * set. At least the name of the executable JAR file must be set,
     * either using the <code>launcher.jar</code> system property or
     * the <code>java.class.path</code> system property.
     */
    public void run() {
        try {
            if (verbose) {
                System.out.println(DELIMETER);
            }

            // setup home directory
            setupHomeDir();

            // create class loader for app
            ClassLoader cl = createClassLoader();
            // Set before the main class is loaded, so application code that asks the context
            // loader sees the same class path.
            Thread.currentThread().setContextClassLoader(cl);

            // now instantiate application, same as "appMain.main(args)"
            String mainClassName = getMainClassName();

            if (verbose) {
                System.out.println(DELIMETER);
            }

            // The true flag runs the main class's static initializers here, before main is looked
            // up.
            Class mainClass = Class.forName(mainClassName, true, cl);
            Method main = mainClass.getMethod("main", String[].class);
            // The array is wrapped so it reaches main as its single String[] argument instead of
            // being spread into separate arguments.
            main.invoke(null, new Object [] { args });
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the trace shows the application's own exception.
            e.getTargetException().printStackTrace();
        } catch (Exception e) {
            // Setup and lookup failures are printed, and the process exits with status 1.
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Returns the main class name.
     * @return <code>String</code> main class name
     */
    private String getMainClassName() {
        // The property wins over the default, which subclasses may override.
        String className = System.getProperty(MAIN_CLASS_NAME, getDefaultMainClassName());
        if (verbose) {
            System.out.println("main class: " + className);
        }
        return className;
    }

    /**
     * Returns the default main class name.
     * @return <code>String</code> main class name
     */
    protected String getDefaultMainClassName() {
        return "com.day.util.console.platform.ShellApp";
    }

    /**
     * Returns the name of the launcher JAR file.
     * @return <code>String</code> name of JAR file
     */
    private String getLauncherJarFileName() {
        // The value may be a /regex/ pattern, as handled by extractEntry.
        String jarFile = System.getProperty(LAUNCHER_JAR, getDefaultJarFileName());
        if (verbose) {
            System.out.println("jar file: " + jarFile);
        }
        return jarFile;
    }

    /**
     * Returns the default name of the launcher JAR file.
     * @return <code>String</code> name of JAR file
     */
    protected String getDefaultJarFileName() {
        return "launcher.jar";
    }

    /**
     * Creates the class loader used to start the app.
     * @return <code>ClassLoader</code> class loader
     * @throws IOException if an I/O error occurs while resolving the paths
     */
    protected ClassLoader createClassLoader() throws IOException {
        ArrayList list = new ArrayList();
        try {
            // The classes directory goes first, so its classes take precedence over the libraries.
            list.add(resolveFile(System.getProperty(CLASSES_DIR, "classes")).toURL());
        } catch (MalformedURLException e) {
            // ignore
        }
        populateLibraries(list, resolvePath(System.getProperty(LIB_DIR, "lib")));

        URL[] urls = new URL[list.size()];
        list.toArray(urls);

        if (verbose) {
            System.out.println("classpath: ");
            for (int i = 0; i < urls.length; i++) {
                System.out.println(" - " + toFilename(urls[i]));
            }
        }

        // The parent is the system class loader, so classes on the launcher's own class path are
        // found first.
        return new URLClassLoader(urls);
    }

    /**
     * Populates the library list from the jar and zip files in the libs directory.
     * @param list list of urls
     * @param path path to libs directory
     */
    protected void populateLibraries(ArrayList list, String path) {
        // Property values may use '/' on every platform.
        File libDir = new File(path.replace('/', File.separatorChar));
        File[] libs = libDir.listFiles(
                new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        // The suffix check is case-sensitive, so ".JAR" files are skipped.
                        return name.endsWith(".jar") || name.endsWith(".zip");
                    }});
        // listFiles returns null when the directory is missing or is not a directory. Then no
        // libraries are added.
        if (libs == null) {
            return;
        }
        for (int i = 0; i < libs.length; i++) {
            try {
                list.add(libs[i].toURL());
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Computes the top directory of the installation hierarchy. If the
     * system property <code>launcher.home</code> is set, this directory
     * is used. Otherwise, it is computed by taking the entry of the
     * <code>java.class.path</code> system property that matches the
     * bootstrap Jar name. The canonical path to the parent directory is
     * used to calculate the application home directory. Note that it is
     * assumed that the configuration directory is relative to the bin
     * directory. For instance, the bootstrap Jar file might be
     * <code>/discover/common/bin/launcher.jar</code>. The home directory is then
     * set to <code>/discover/common</code>.
     *
     * @throws IllegalArgumentException if bootstrap jar JAR file is missing
     * @throws IOException if an I/O error occurs
     */
    protected void setupHomeDir()
            throws IllegalArgumentException, IOException {
        // check if home directory is set
        appHome = System.getProperty(LAUNCHER_HOME);
        if (appHome == null) {
            // Only reached when launcher.home is unset. A set home skips the class path search
            // entirely.
            String jarEntry = extractEntry(getLauncherJarFileName());
            if (jarEntry == null) {
                throw new IllegalArgumentException(getLauncherJarFileName() + " not specified on command line and no " + LAUNCHER_HOME + " defined.");
            }

            File jarFile = new File(jarEntry.replace('/', File.separatorChar));
            if (!jarFile.isAbsolute()) {
                // make absolute
                String cwd = System.getProperty("user.dir");
                // Relative class path entries are taken from the working directory.
                jarFile = new File(cwd, jarFile.getPath());
            }
            // Canonicalizing first resolves ".." and links, so the parents are real directories.
            // For example, bin/../bin/launcher.jar gives bin.
            File parentFile = jarFile.getCanonicalFile().getParentFile();

            // compute home by going up two levels
            if (parentFile == null) {
                throw new IllegalArgumentException("Bad jar file location: " + getLauncherJarFileName());
            }
            // The home is the jar's directory's parent. For example,
            // /discover/common/bin/launcher.jar gives /discover/common.
            appHome = parentFile.getParent();
            // store this as a system property, too
            System.setProperty(LAUNCHER_HOME, appHome);
        }
        if (verbose) {
            System.out.println("application home: " + appHome);
        }
    }

    /**
     * Extracts the portion of the path entry that matches the name given.
     * The path entry is retrieved from the <code>java.class.path</code>
     * property. If the name is enclosed in '/' characters it is considered
     * a regular expression pattern that is applied to the path entry. The
     * path entries are separated by semi-colons on windows and colons on
     * unix systems.
     *
     * @param name name to extract
     * @return <code>String</code> matching path entry
     */
    protected String extractEntry(String name) {
        // With no class path, only "." is searched.
        String cpath = System.getProperty("java.class.path", ".");
        int lastIndex = 0;
        Pattern regexp = null;
        if (name.startsWith("/") && name.endsWith("/")) {
            // extract expression
            regexp = Pattern.compile(name.substring(1, name.length() - 1));
        }
        while (lastIndex < cpath.length()) {
            int nextIndex = cpath.indexOf(File.pathSeparatorChar, lastIndex);
            // not found means end of string
            if (nextIndex == -1) {
                nextIndex = cpath.length();
            }
            // Empty entries, as between two adjacent separators, are skipped.
            if (nextIndex > lastIndex) {
                String snippet = cpath.substring(lastIndex, nextIndex);
                // check if it is a match
                if (regexp != null && regexp.matcher(snippet).matches()) {
                    return snippet;
                }
                // check for endsWith
                if (snippet.endsWith(name)) {
                    return snippet;
                }
            }
            // Steps past the separator. At the end this exceeds the length and ends the loop.
            lastIndex = nextIndex + 1;
        }
        return null;
    }

    /**
     * Returns the absolute path of the given path relative to the
     * application home directory.
     * @param path path relative to application home directory
     * @return <code>String</code> absolute path
     * @throws IOException if an i/o error occurs
     */
    protected String resolvePath(String path) throws IOException {
        return resolveFile(path).getPath();
    }

    /**
     * Returns the absolute file of the given file relative to the
     * application home directory.
     * @param path path relative to application home directory
     * @return <code>File</code> absolute file
     * @throws IOException if an i/o error occurs
     */
    protected File resolveFile(String path) throws IOException {
        File file = new File(path.replace('/', File.separatorChar));
        if (!file.isAbsolute()) {
            // Relative paths depend on appHome, so setupHomeDir must have run before this.
            file = new File(appHome, file.getPath());
        }
        return file.getCanonicalFile();
    }

    /**
     * Converts an URL to normalized filename. The filename is normalized to use
     * the correct file separator type.
     * @param url url to be converted to filename
     * @return <code>String</code> normalized filename
     */
    private static String toFilename(URL url) {
        String filename = url.getFile();
        filename = filename.replace('/', File.separatorChar);
        // On Windows "/C:/x" becomes "\C:\x", and stripping gives "C:\x". Unix names keep their
        // leading '/'.
        if (filename.startsWith("\\")) {
            filename = filename.substring(1);
        }
        return filename;
    }

    /**
     * Application entry point. Use the arguments to configure the
     * launch parameters, and then execute the app.
     *
     * @param args launcher arguments
     */
    public static void main(String[] args) {
        new Launcher(args).run();
    }
}
