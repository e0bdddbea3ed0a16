package de.hybris.installer.platformplugin

import de.hybris.installer.plugin.CoreplusPlugin
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.rules.TemporaryFolder

/**
 * A recipe project on a copy of the platform home stand-in, with the plug-ins applied as the
 * platform recipe applies them.
 */
class PlatformProjects {

    static Project create(TemporaryFolder temp) {
        File home = temp.newFolder('home')
        assert ['cp', '-r', 'stubs/platformhome/.', home.path].execute().waitFor() == 0
        Project project = ProjectBuilder.builder().withProjectDir(temp.newFolder('recipe')).build()
        project.ext.platformHome = "${home}/hybris/bin/platform".toString()
        project.pluginManager.apply(CoreplusPlugin)
        project.pluginManager.apply(PlatformPlugin)
        project
    }
}
