/*
 * Static helpers that read class-path resources and look up files. Resource text is decoded as
 * UTF-8. A resource folder is listed either by scanning the entries of the jar that holds it or by
 * listing the directory on disk. A path becomes a File only when something exists there. None of
 * the helpers keep state between calls.
 */
package io.embrace.android.gradle.swazzler.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Text of a class-path resource, e.g. "/config/default.yaml".
     */
    public static String readFileFromResources(String path) throws IOException {
        // getResourceAsStream resolves a path with a leading slash from the class-path root;
        // without one it would be resolved against this class's package folder.
        try (InputStream in = FileUtils.class.getResourceAsStream(path)) {
            // A missing resource yields null rather than an exception, so it is turned into an
            // IOException that names the path.
            if (in == null) throw new IOException("Resource not found: " + path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Resource paths, without a leading slash, of the files directly in a class-path folder, read
     * from a directory or from inside the jar that holds it.
     */
    public static List<String> getResourceFiles(String dir) throws IOException {
        // The slash is added here, so callers pass the folder without one, e.g. "config".
        final URL url = FileUtils.class.getResource("/" + dir);
        if (url == null) throw new IOException("Resource folder not found: " + dir);

        final List<String> paths = new ArrayList<>();
        final URLConnection connection = url.openConnection();
        // Inside a jar the folder has a jar URL and cannot be listed as a File, so the jar's
        // entries are filtered by name instead.
        if (connection instanceof JarURLConnection) {
            // With caching off, getJarFile opens its own JarFile, which the try-with-resources can
            // close without touching a cached, shared one.
            connection.setUseCaches(false);
            final String prefix = dir + "/";
            try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    final String name = entries.nextElement().getName();
                    // Keeps direct children only. With dir "config", "config/a.yaml" passes, while
                    // "config/" itself (nothing after the prefix) and "config/sub/b.yaml" or
                    // "config/sub/" (a further slash) are skipped.
                    if (name.startsWith(prefix) && name.length() > prefix.length()
                            && name.indexOf('/', prefix.length()) < 0) {
                        paths.add(name);
                    }
                }
            }
        } else {
            final File[] files;
            try {
                // Only regular files are kept, matching the jar branch, which drops subfolders.
                files = new File(url.toURI()).listFiles(File::isFile);
            } catch (URISyntaxException e) {
                throw new IOException("Resource folder cannot be listed: " + url, e);
            }
            // listFiles returns null when the path is not a readable directory.
            if (files == null) throw new IOException("Resource folder cannot be listed: " + url);
            for (File file : files) {
                paths.add(dir + "/" + file.getName());
            }
        }
        return paths;
    }

    /**
     * The file at the path, or null when it does not exist.
     */
    public static File getFileAtPath(String path) {
        final File file = new File(path);
        return file.exists() ? file : null;
    }
}
