/*
 * Gradle plugin that, when applied, adds a "deployment" method to the project through its
 * metaclass and creates two working subdirectories under the project's installerWorkDir. Every
 * deployment call goes to one DeploymentFactory bound to the project. The directory paths are
 * published as project extra properties, which image handlers read later, so the plugin must be
 * applied before they run.
 */
package de.hybris.installer.platform.containerization

import de.hybris.installer.platform.containerization.deployment.DeploymentFactory
import de.hybris.installer.platform.containerization.util.ContainerizationPluginUtils

import org.gradle.api.Plugin
import org.gradle.api.Project

class PlatformContainerizationPlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        prepareAndSetConfigDir(project)
    }

    /**
     * Returns the temp directory path as a string, although apply ignores the return value.
     */
    def prepareAndSetConfigDir(Project project) {
        def deploymentFactory = new DeploymentFactory(project : project)
        // exposes the "deployment" DSL method on the project
        project.metaClass.deployment = { String deploymentName, Closure dsl ->
            deploymentFactory.createDeployment(deploymentName, dsl)
        }

        // Relies on installerWorkDir being set on the project before the plugin is applied.
        def outputImagesDir = ContainerizationPluginUtils.createSubDir(project.installerWorkDir as String, 'output_images')
        def containerizationPluginTmpDir = ContainerizationPluginUtils.createSubDir(project.installerWorkDir as String, 'containerization_plugin_tmp')
        // Stored as strings so that consumers can rebuild them with Paths.get, as
        // AbstractImageHandler does for the temp directory.
        project.ext.outputImagesDir = outputImagesDir.toString()
        def tmpDirString = containerizationPluginTmpDir.toString()
        project.ext.containerizationPluginTmpDir = tmpDirString
        return tmpDirString
    }
}
