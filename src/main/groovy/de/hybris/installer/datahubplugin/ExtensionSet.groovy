/*
 * Collects existing extension directories as normalized paths plus a set of extension names, then
 * copyTo looks up each name's jar across those directories through FileOps and copies every jar
 * found to a destination, skipping names with no jar. Most setters return this for chaining, and
 * setup runs a configuration closure against the instance.
 */
package de.hybris.installer.datahubplugin

import java.nio.file.Path
import java.nio.file.Paths

/**
 * A group of extension directories, describe all extensions to be copied as well, copy them all only if they are found
 */
class ExtensionSet {

    private Set<Path> extensionDirs = new HashSet<>()
    private Set<String> extensions = new HashSet<>()

    def directories(String... dirs) {
        // Null or empty strings become null and, like missing directories, are rejected.
        dirs.collect().each { directory(toDir(it)) }

        this
    }

    private static File toDir(String path) {
        path != null && !path.empty ? new File(path) : null
    }

    def directory(File dir) {
        dir != null && dir.exists() ? addDir(dir) : rejectDir(dir)
    }

    private boolean addDir(File dir) {
        assert dir != null: "null should have been filtered out by now"
        sprintf("Adding extensions directory %s to configuration\n", dir)

        // Normalizing makes a/./b and a/b one entry.
        extensionDirs.add(dir.toPath().normalize())
    }

    private boolean rejectDir(File dir) {
        sprintf("Extension directory %s rejected", String.valueOf(dir))
        false
    }

    private def extension(String ext) {
        // Whitespace-only names are dropped, but kept names are stored untrimmed.
        if (ext != null && !ext.trim().empty) {
            sprintf("Adding extension %s to configuration", ext)
            extensions.add(ext)
        }
        this
    }

    def add(String... ext) {
        for (e in ext) {
            extension(e)
        }

        this
    }

    def setup(Closure<ExtensionSet> cl) {
        // Calls the closure's owner cannot resolve fall through to this set.
        cl.delegate = this
        cl()

        this
    }

    def copyTo(Path dest) {
        for (String ext in extensions) {
            Path extJar = FileOps.findJarPathInDirs(extensionDirs, ext)

            if (extJar) {
                sprintf("Deploying %s to %s", extJar, dest)
                FileOps.copy(extJar, dest)
            } else {
                sprintf("Unable to locate extension %s in the extension directories configured", ext)
            }
        }
        null
    }

    def containsExtension(ext) {
        extensions.contains(ext)
    }

    def containsDir(dir) {
        extensionDirs.contains(Paths.get(dir))
    }
}
