/*
 * A Gradle plugin that applies the Java plugin and then adds a hybrisModules method to the
 * project. The factory behind that method is built from the directory above the root project and
 * from the CI branch name.
 */
package de.hybris.installer.setup

import de.hybris.installer.modules.HybrisModulesFactory

import java.nio.file.Path
import java.nio.file.Paths

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.plugins.JavaPlugin

class BootstrapPlugin implements Plugin<Project> {
    private static final String SMOKE_TESTS_SOURCE_SET = 'recipeSmoke'
    private static final String SMOKE_TESTS_DIR = 'smoke-tests'
    private static final String BOOTSTRAPPER = 'bootstrapper'

    void apply(Project project) {
        System.out.println('Installer-bootstrap-plugin is deprecated and will be removed in the next version')
        project.logger.info("Installer-bootstrap-plugin is deprecated and will be removed in the next version")
        addDependecyToJavaPlugin(project)
        def modulesFactory =  new HybrisModulesFactory(getYstarterPath(project), getBambooBranchName(project.logger))
        // The method is added through the metaClass when apply runs, and every call passes its
        // closure to the same factory.
        project.metaClass.hybrisModules = { Closure modulesClosure -> modulesFactory.createModules(modulesClosure) }
    }

    private void addDependecyToJavaPlugin(Project project) {
        project.getPlugins().apply JavaPlugin
    }

    private Path getYstarterPath(Project project) {
        // For example, a root directory of /work/app gives /work, because normalize removes the
        // '..' segment.
        Paths.get(project.getRootDir().toString() + "/..").toAbsolutePath().normalize()
    }

    private String getBambooBranchName(Logger logger) {
        String branchBamboo = System.getenv("bamboo_planRepository_branchName")
        logger.info('Getting bamboo_planRepository_branchName env variable: ' + branchBamboo)
        // An unset variable becomes an empty string, so the factory never receives null.
        return branchBamboo == null ? "" : branchBamboo
    }
}
