package de.hybris.installer.platformplugin.platform

import de.hybris.installer.platformplugin.PlatformPlugin
import de.hybris.installer.plugin.CoreplusPlugin
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals

class HybrisPlatformTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    Project project
    File hybrisDir

    @Before
    void applyPlugins() {
        File home = temp.newFolder('home')
        assertEquals(0, ['cp', '-r', 'stubs/platformhome/.', home.path].execute().waitFor())
        hybrisDir = new File(home, 'hybris')
        project = ProjectBuilder.builder().withProjectDir(temp.newFolder('recipe')).build()
        project.ext.platformHome = "${hybrisDir}/bin/platform".toString()
        project.pluginManager.apply(CoreplusPlugin)
        project.pluginManager.apply(PlatformPlugin)
    }

    @Test
    void buildCopiesTheDriverJarsThatExistAndSkipsAMissingOne() {
        File drivers = temp.newFolder('drivers')
        new File(drivers, 'ojdbc8.jar').text = 'jar'
        new File(drivers, 'other.jar').text = 'jar'
        project.platform {
            dbSetup {
                driverJarPath "${drivers}/missing.jar"
                driverJarPattern drivers.path, 'ojdbc*.jar'
            }
        }.build()
        assertEquals(['README', 'ojdbc8.jar'], new File(hybrisDir, 'bin/platform/lib/dbdriver').list().sort() as List)
    }
}
