/*
 * Database settings inside a dbSetup { } block. Connection settings go into the shared
 * PropertiesHandler as db.* properties; the driver jar is named either by a path or by a
 * [directory, Ant pattern] pair, which the platform's build copies into lib/dbdriver.
 */
package de.hybris.installer.platformplugin.platform

import groovy.transform.ToString

import java.nio.file.Path
import java.nio.file.Paths

@ToString(includeFields = true)
class DatabaseHandler {

    PropertiesHandler propertiesHandler
    Path driverJarPath
    List<String> driverJarPattern

    DatabaseHandler(PropertiesHandler propertiesHandler) {
        this.propertiesHandler = propertiesHandler
    }

    void url(String url) {
        propertiesHandler.property 'db.url', url
    }

    void driver(String driverClass) {
        propertiesHandler.property 'db.driver', driverClass
    }

    void username(String username) {
        propertiesHandler.property 'db.username', username
    }

    void password(String password) {
        propertiesHandler.property 'db.password', password
    }

    void tablePrefix(String prefix) {
        propertiesHandler.property 'db.tableprefix', prefix
    }

    void driverJarPath(String path) {
        this.driverJarPath = Paths.get(path)
    }

    /**
     * For example driverJarPattern("/opt/drivers", "ojdbc*.jar") copies every match.
     */
    void driverJarPattern(String directory, String pattern) {
        this.driverJarPattern = [directory, pattern]
    }
}
