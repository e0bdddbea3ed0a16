/*
 * Collects library files and named property sets, then writes all of them into an instance's lib
 * directory.
 */
package de.hybris.installer.platformplugin.tomcat

import de.hybris.installer.platformplugin.platform.PropertiesHandler

class LibrariesHandler {
    private List<File> files = new ArrayList<>()
    private Map<String, PropertiesHandler> propertyFiles = new HashMap<>()

    def lib(File file) {
        return files.add(file)
    }

    /**
     * The closure runs with a fresh PropertiesHandler as its delegate. Reusing a name replaces the
     * earlier handler, and the call returns the one it replaced, or null.
     */
    def propertyFile(String name, Closure closure) {
        def propertiesHandler = new PropertiesHandler()
        closure.delegate = propertiesHandler
        closure()
        return propertyFiles.put(name, propertiesHandler)
    }

    def copyLibrariesTo(HybrisTomcat hybrisTomcat, String instanceBaseDir) {
        for (File file : files) {
            // Each file is copied separately by the Gradle project.
            hybrisTomcat.getProject().copy {
                from file.absolutePath
                into instanceBaseDir+"/lib"
            }
        }

        for( Map.Entry entry : propertyFiles.entrySet() ) {
            entry.value.store(instanceBaseDir+"/lib", entry.key)
        }
    }
}
