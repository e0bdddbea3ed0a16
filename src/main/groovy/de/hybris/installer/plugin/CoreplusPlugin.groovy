/*
 * Gradle plugin that works out Maven, installer and suite locations through Environment and stores
 * them, along with the two factories, as extra properties on the project. An existing mavenHome
 * extra property is returned unchanged by getMavenHome, so reassigning it here keeps any value set
 * before apply.
 */
package de.hybris.installer.plugin

import de.hybris.installer.plugin.ddlgenerator.DdlGenerationTaskFactory
import de.hybris.installer.plugin.platform.HybrisCoreplusFactory
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Plugin for coreplus.
 * Adds some properties and task factories to the project.
 */
class CoreplusPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        Environment environment = new Environment(project)

        project.ext.mavenHome = environment.getMavenHome()
        project.ext.installerHome = environment.getInstallerHome()
        project.ext.suiteHome = environment.getSuiteHome()
        def mavenRepoLocal = environment.getMavenRepoLocal()
        if (mavenRepoLocal != null) project.ext.mavenRepoLocal = mavenRepoLocal

        project.ext.hybrisCoreplusFactory = new HybrisCoreplusFactory(project)
        project.ext.ddlGenerationTasksFactory = new DdlGenerationTaskFactory(project)
    }
}
