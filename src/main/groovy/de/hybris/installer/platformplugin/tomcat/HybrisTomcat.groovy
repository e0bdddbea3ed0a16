/*
 * Carries the work directory, Tomcat home, platform home and Gradle project that Tomcat instances
 * are built from, and launches the platform server script.
 */
package de.hybris.installer.platformplugin.tomcat

import de.hybris.installer.platformplugin.util.HybrisPluginUtils

import org.gradle.api.Project

class HybrisTomcat {

    private String tomcatHome
    private String workDir
    private String platformHome
    private Project project

    HybrisTomcat(String workDir, String tomcatHome, String platformHome, Project project) {
        this.tomcatHome = tomcatHome
        this.workDir = workDir

        this.project = project

        this.platformHome = platformHome

    }

    /**
     * On Windows this runs the batch script from platformHome; elsewhere it runs the shell script.
     * It returns whatever runProcess returns.
     */
    def startHybrisServer() {
        if (HybrisPluginUtils.isWindowsOs()) {
            return HybrisPluginUtils.runProcess(platformHome, 'hybrisserver.bat')
        } else {
            return HybrisPluginUtils.runProcess(platformHome, './hybrisserver.sh')
        }
    }

    String getTomcatHome() {
        return tomcatHome
    }

    String getWorkDir() {
        return workDir
    }

    Project getProject() {
        return project
    }

    /**
     * Each call builds a new TomcatInstance that refers back to this object.
     */
    def instance(String name) {
        new TomcatInstance(this, name)
    }

}
