package de.hybris.installer.platformplugin.platform

import de.hybris.installer.platformplugin.PlatformProjects
import org.gradle.api.Project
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
        project = PlatformProjects.create(temp)
        hybrisDir = new File(project.platformHome as String, '../..').canonicalFile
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
