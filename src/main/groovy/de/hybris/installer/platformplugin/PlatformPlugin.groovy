/*
 * Registers, as a Gradle plugin, the shared installer objects on the target project: resolved path
 * properties, a Tomcat helper, an HSQLDB helper with a jdbcdriver configuration, a platform
 * factory, and a lazy admin password closure. Every path is derived from the platform home, which
 * is found on each call by preferring a suite platform next to the installer over a -P
 * platformHome value. The helpers are stored as extra properties, and a platform method is added,
 * for later build scripts to use.
 */
package de.hybris.installer.platformplugin

import de.hybris.installer.platformplugin.hsqldb.HybrisHsqldb
import de.hybris.installer.platformplugin.platform.HybrisPlatformFactory
import de.hybris.installer.platformplugin.tomcat.HybrisTomcat
import de.hybris.installer.platformplugin.util.PropertiesUtils

import java.nio.file.Paths

import org.gradle.api.Plugin
import org.gradle.api.Project

class PlatformPlugin implements Plugin<Project> {

    @Override
    void apply(final Project project) {
        // Runs first so later build script code can read platformHome, platformConfig and
        // tomcatHome; the debug message is interpolated eagerly, so installerHome, customConfigDir
        // and suiteHome must already be defined on the project.
        initializePaths(project)
        initializeTomcat(project)
        initializeHsqldb(project)
        initializePlatform(project)
        initializeAdminPasswordProvider(project)
    }

    private void initializePaths(Project project) {
        // The recipe folder holds its custom config files, and the installer works in its work folder.
        if (!project.hasProperty('customConfigDir')) project.ext.customConfigDir = project.projectDir.absolutePath
        if (!project.hasProperty('installerWorkDir')) project.ext.installerWorkDir = "${project.projectDir}/work".toString()
        project.ext.platformHome = getPlatformHome(project)
        project.ext.platformConfig = getPlatformConfig(project)
        project.ext.tomcatHome = getTomcatHome(project)
        project.logger.debug("""Installer paths set to:
        -------------------------------------------------------
        platformHome: ${project.platformHome}
        installerHome: ${project.installerHome}
        customConfigDir: ${project.customConfigDir}
        platformConfig = ${project.platformConfig}
        suiteHome = ${project.suiteHome}
        -------------------------------------------------------
        """)
    }

    private void initializePlatform(Project project) {
        def platformFactory = new HybrisPlatformFactory(project)
        project.ext.platformFactory = platformFactory
        // Build scripts can call platform { ... }, and the closure is handed to the shared
        // factory.
        project.metaClass.platform = { Closure c -> platformFactory.createPlatform(c) }
    }

    private void initializeTomcat(Project project) {
        // The Tomcat and platform homes are passed as computed strings, not read from the extra
        // properties.
        project.ext.tomcat = new HybrisTomcat(project.installerWorkDir as String,
                getTomcatHome(project),
                getPlatformHome(project),
                project)
    }

    private void initializeHsqldb(Project project) {
        project.ext.hsqldb = new HybrisHsqldb(project)

        project.getConfigurations().create('jdbcdriver')
        project.dependencies {
            jdbcdriver(group: 'org.hsqldb', name: 'hsqldb', version: '2.3.4')
        }
    }

    private String getTomcatHome(Project project) {
        Paths.get("${getPlatformHome(project)}/tomcat").toAbsolutePath().toString()
    }

    private String getPlatformConfig(Project project) {
        // Two levels above the platform home, e.g. /opt/s/hybris/bin/platform gives
        // /opt/s/hybris/config.
        Paths.get("${getPlatformHome(project)}/../../config").toAbsolutePath().normalize().toString()
    }

    private String getPlatformHome(Project project) {
        def suitePlatformHome = getSuitePlatformHome(project)
        // A suite platform wins even when platformHome was given with -P.
        if (suitePlatformHome) {
            return suitePlatformHome
        } else if (project.hasProperty('platformHome')) {
            return Paths.get(project.platformHome).toAbsolutePath().normalize().toString()
        } else {
            throw new IllegalStateException("Platform home not found. You are running installer in out of commercesuite scope. Use -P parameter to configure platform home.")
        }
    }

    // Returns null when the platform next to the installer has no env.properties
    private static String getSuitePlatformHome(Project project) {
        // For a root project in /opt/s/installer this resolves to /opt/s/hybris/bin/platform.
        String suitePlatformHome = Paths.get("${project.rootProject.projectDir}/../hybris/bin/platform").toAbsolutePath().normalize().toString()

        def envProperties = new File(suitePlatformHome, "env.properties")
        project.logger.debug("Platform env.properties file location: ${envProperties.absolutePath}")

        envProperties.exists() ? suitePlatformHome : null
    }

    void initializeAdminPasswordProvider(Project project) {
        // Wrapped in a closure so the password is read only when passwd() is called.
        project.ext.passwd = { PropertiesUtils.getInitAdminPassword(project) }
    }
}
