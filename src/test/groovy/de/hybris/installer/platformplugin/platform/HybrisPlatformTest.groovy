/*
 * Tests the HybrisPlatform jobs on a project from PlatformProjects with AddonPlugin applied. Each
 * Ant call on the platform copy leaves a line with its target and arguments in log/ant.log, which
 * antLog reads back. The tests check how setup writes local.properties and localextensions.xml and
 * installs addons, and the Ant lines of the other jobs. They also cover resetConfig's backup,
 * refused script types, and which database driver jars build copies.
 */
package de.hybris.installer.platformplugin.platform

import de.hybris.installer.platformplugin.PlatformProjects
import de.hybris.installer.plugin.addon2.AddonPlugin
import org.gradle.api.Project
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertTrue
import static org.junit.Assert.fail

class HybrisPlatformTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    Project project
    File hybrisDir

    @Before
    void applyPlugins() {
        project = PlatformProjects.create(temp)
        project.pluginManager.apply(AddonPlugin)
        // platformHome is hybris/bin/platform, so two levels up is the hybris folder with config
        // and log.
        hybrisDir = new File(project.platformHome as String, '../..').canonicalFile
    }

    /**
     * One line per Ant call, in call order.
     */
    private List<String> antLog() {
        new File(hybrisDir, 'log/ant.log').readLines()
    }

    @Test
    void setupWritesPropertiesAndExtensionsWithCustomConfigThenInstallsAddons() {
        // custom.properties in the project folder overrides localProperties, so installer.recipe
        // ends up as custom, not platform.
        new File(project.projectDir, 'custom.properties').text = 'installer.recipe=custom\n'
        // customConfig adds the extensions listed in shop.xml after the named ones.
        new File(project.projectDir, 'shop.xml').text = '<hybrisconfig><extensions><extension name="shopext"/></extensions></hybrisconfig>'
        project.platform {
            localProperties {
                property 'installer.recipe', 'platform'
                property 'db.pool.maxActive', '30'
            }
            extensions {
                extensionNames 'core2', 'backoffice'
                customConfig 'shop.xml'
            }
            mediaStorageSettings {
                // The local storage dir shows up as media.read.dir.
                localStorageStrategy { dir '/data/media' }
            }
            addons {
                // The storefront list is given with a space after the comma and reaches Ant
                // trimmed, as shopstorefront,b2bstorefront.
                forStoreFronts('shopstorefront, b2bstorefront') {
                    names 'captchaaddon', 'assistedservice'
                    template 'yacceleratorstorefront'
                }
            }
        }.setup()
        def local = new Properties()
        new File(hybrisDir, 'config/local.properties').withReader { local.load(it) }
        assertEquals(['custom', '30', '/data/media'], ['installer.recipe', 'db.pool.maxActive', 'media.read.dir'].collect { local[it] })
        def extensions = new XmlSlurper().parse(new File(hybrisDir, 'config/localextensions.xml')).extensions.extension
        assertEquals(['core2', 'backoffice', 'shopext'], extensions.collect { it.@name.text() })
        // Addon installation is the last Ant call of setup.
        assertEquals('addoninstall addonnames=captchaaddon,assistedservice addonStorefront.yacceleratorstorefront=shopstorefront,b2bstorefront',
                antLog().last())
    }

    @Test
    void jobsRunTheirAntTargetsAndServerScript() {
        def hybris = project.platform {
            tests {
                extensions 'core', 'catalog'
                annotations 'UnitTests'
            }
        }
        hybris.initializeTestSystem()
        hybris.runTests()
        hybris.createProductionArtifacts()
        hybris.createExtension {
            extensionName 'shopext'
            templateName 'yempty'
            packageName 'com.shop'
        }
        hybris.executeModulegen {
            module 'accelerator'
            moduleName 'shopmodule'
            modulePackage 'com.shop.module'
            template 'b2c'
        }
        hybris.startInDebug()
        // A target run without arguments leaves a trailing space, as in 'yunitinit '. The tests
        // block becomes extensions= and annotations=. The extgen line carries name and package but
        // not templateName.
        assertEquals(['yunitinit ', 'alltests extensions=core,catalog annotations=UnitTests', 'production ',
                      'extgen name=shopext package=com.shop',
                      'modulegen module=accelerator name=shopmodule package=com.shop.module template=b2c',
                      'hybrisserver debug'], antLog())
        // The production job leaves the server zip under temp/hybris/hybrisServer.
        assertTrue(new File(hybrisDir, 'temp/hybris/hybrisServer/hybrisServer-Platform.zip').exists())
        assertTrue(new File(hybrisDir, 'bin/custom/shopext/extensioninfo.xml').exists())
    }

    @Test
    void resetConfigBacksUpAndRemovesTheConfigFiles() {
        def hybris = project.platform {}
        hybris.setup()
        hybris.resetConfig()
        // Only backup is left in config. The backup files carry a numeric prefix, removed here
        // before comparing names.
        assertEquals([], new File(hybrisDir, 'config').list().findAll { it != 'backup' })
        assertEquals(['local.properties', 'localextensions.xml'], new File(hybrisDir, 'config/backup').list().collect { it.replaceFirst(/^\d+\./, '') }.sort())
    }

    @Test
    void unknownScriptTypesAreRefused() {
        def hybris = project.platform {}
        try {
            // PYTHON is not one of the script types, so the call is refused before anything runs.
            hybris.executeScriptFromContent('print 1', 'PYTHON')
            fail('PYTHON is no script type')
        } catch (IllegalArgumentException expected) {
        }
        // .py matches none of the extensions groovy, bsh and js, so ScriptType.fromFileName throws
        // with its Unknown script type message.
        File script = temp.newFile('script.py')
        try {
            hybris.executeScriptFromResource(script.path)
            fail('.py is no script type')
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.message.startsWith("Unknown script type of ${script.path}"))
        }
    }

    @Test
    void buildCopiesTheDriverJarsThatExistAndSkipsAMissingOne() {
        File drivers = temp.newFolder('drivers')
        new File(drivers, 'ojdbc8.jar').text = 'jar'
        new File(drivers, 'other.jar').text = 'jar'
        project.platform {
            dbSetup {
                // A missing single jar is skipped without failing the build. The pattern copies
                // ojdbc8.jar but not other.jar, and README is already in lib/dbdriver.
                driverJarPath "${drivers}/missing.jar"
                driverJarPattern drivers.path, 'ojdbc*.jar'
            }
        }.build()
        assertEquals(['README', 'ojdbc8.jar'], new File(hybrisDir, 'bin/platform/lib/dbdriver').list().sort() as List)
    }
}
