/*
 * Base for image handlers set up inside a deployment. It builds a platform Ant executor, with
 * extra options when given, and resolves the shared plugin temp dir and this handler's output
 * directory. Subclasses implement createImageStructure.
 */
package de.hybris.installer.platform.containerization.deployment.handler

import de.hybris.installer.platformplugin.HybrisAntExecutor

import groovy.transform.ToString

import java.nio.file.Path
import java.nio.file.Paths

import org.gradle.api.Project

@ToString(includeFields = true)
abstract class AbstractImageHandler {
    Project project
    String deploymentOutputDir

    String name
    String antOpts

    protected HybrisAntExecutor getAntExecutor() {
        // Groovy truth applies: a null or empty antOpts uses the constructor without options.
        if (antOpts) {
            return new HybrisAntExecutor(project.platformHome as String, antOpts)
        } else {
            return new HybrisAntExecutor(project.platformHome as String)
        }
    }

    /**
     * DSL-style setter, so a configuration closure can write antOpts 'value' without an equals
     * sign.
     */
    void antOpts(String antOpts) {
        this.antOpts = antOpts
    }

    Path getContainerizationPluginTempDir() {
        return Paths.get(project.containerizationPluginTmpDir as String)
    }

    Path getOutputImagesDir() {
        // Example: deploymentOutputDir /out and name web give /out/web.
        return Paths.get(deploymentOutputDir, getOutputDirName())
    }

    String getOutputDirName() {
        return name
    }

    abstract void createImageStructure()
}
