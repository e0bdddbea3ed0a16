/*
 * Tests the Data Hub plugin on a project from PlatformProjects. Each test gets a distribution
 * folder with a small datahub-webapp-6.7.war and an extensions folder with three jars. One test
 * deploys into a Tomcat instance under installerWorkDir and checks the repacked war,
 * local.properties and server.xml; it also checks that a missing war fails. The others write
 * Docker image folders through deployment() and createImagesStructure(), and check that the
 * templates have no placeholders left. They cover a tomcatContext and the case without one.
 */
package de.hybris.installer.datahubplugin

import de.hybris.installer.platformplugin.PlatformProjects
import org.gradle.api.Project
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertTrue
import static org.junit.Assert.fail

class DataHubPluginTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    Project project
    File distribution
    File extensionDir

    /**
     * The war has two directory entries besides index.html, so repacking has a WEB-INF/lib to put
     * the chosen extension jars into.
     */
    @Before
    void applyPlugin() {
        project = PlatformProjects.create(temp)
        project.pluginManager.apply(DataHubPlugin)
        distribution = temp.newFolder('distribution')
        new ZipOutputStream(new FileOutputStream(new File(distribution, 'datahub-webapp-6.7.war'))).withStream { zip ->
            ['index.html', 'WEB-INF/lib/', 'WEB-INF/classes/'].each {
                zip.putNextEntry(new ZipEntry(it))
                zip.closeEntry()
            }
        }
        extensionDir = temp.newFolder('extensions')
        // Only ext-a and ext-b are selected later, so ext-c shows that the selection filters.
        ['ext-a-1.0.jar', 'ext-b-1.0.jar', 'ext-c-1.0.jar'].each { new File(extensionDir, it).text = it }
    }

    /**
     * Returns a new closure on each call, used both directly by datahub() and through basedOn.
     * webappDir, extensionDir and extensions are resolved by whatever handler the caller sets as
     * the closure's delegate.
     */
    private Closure configuration() {
        String warDir = distribution.path
        String jarDir = extensionDir.path
        return {
            webappDir warDir
            extensionDir jarDir
            extensions 'ext-a', 'ext-b'
        }
    }

    @Test
    void deployPutsTheAppWithItsExtensionsIntoTheTomcatInstance() {
        // Deploys straight away into <installerWorkDir>/hub.
        project.datahub('hub', configuration())
        File instance = new File(project.installerWorkDir as String, 'hub')
        def war = new ZipFile(new File(instance, 'webapps/datahub-webapp.war'))
        // The version is dropped from the war's name. Only the two selected jars end up in
        // WEB-INF/lib, and sorting makes entry order irrelevant.
        assertEquals(['WEB-INF/lib/ext-a-1.0.jar', 'WEB-INF/lib/ext-b-1.0.jar'], war.entries()*.name.findAll { it.endsWith('.jar') }.sort())
        war.close()
        // The third line of local.properties; the colon is escaped as \: the way properties files
        // store it.
        assertEquals("datahub.security.ssl.trustStore=file\\:${instance}/lib/truststore.jks".toString(),
                new File(instance, 'lib/local.properties').readLines()[2])
        assertTrue(new File(instance, 'conf/server.xml').text.contains("keystoreFile=\"${instance}/lib/datahub.jks\""))
        try {
            // A war folder with no war in it must fail with exactly this message.
            project.datahub('empty') { webappDir temp.newFolder('nowar').path }
            fail('DataHub needs its war')
        } catch (Exception expected) {
            assertEquals('Exception while deploying Data Hub webapp', expected.message)
        }
    }

    @Test
    void imageDeployWritesTheDockerBuildContextOfTheTomcatContext() {
        // deployment() returns the deployment object, and createImagesStructure writes each image
        // under outputImagesDir/<deployment>/datahub/<image>.
        def images = project.deployment('hubImages') {
            dataHubImage('hub') {
                basedOn configuration()
                tomcatContext {}
                deployTo(docker) {
                    ports {
                        http 8080
                        ssl 8443
                    }
                }
            }
        }
        images.createImagesStructure()
        File image = new File(project.outputImagesDir as String, 'hubImages/datahub/hub')
        String dockerfile = new File(image, 'Dockerfile').text
        // '{{' would be a template placeholder that was never filled.
        assertFalse(dockerfile.contains('{{'))
        // With a tomcatContext, the war, resources and libraries sit under /opt/tomcat-context in
        // the image.
        assertTrue(dockerfile.contains('ENV WEBAPP=/opt/tomcat-context/webapps/webapp.war RESOURCES_FOLDER=/opt/tomcat-context/resources LIBRARIES_FOLDER=/opt/tomcat-context/lib'))
        assertTrue(dockerfile.contains('COPY opt /opt\nCOPY hub.xml '))
        assertTrue(dockerfile.contains('EXPOSE 8080 8443'))
        String serverXml = new File(image, 'server.xml').text
        assertFalse(serverXml.contains('{{'))
        // With no certificates block the server uses datahub.jks with this password.
        assertTrue(serverXml.contains('keystoreFile="conf/datahub.jks" keystorePass="123456"'))
        // As in the Tomcat deploy, only the selected extension jars are copied.
        assertEquals(['ext-a-1.0.jar', 'ext-b-1.0.jar'], new File(image, 'opt/tomcat-context/lib').list().sort() as List)
        assertTrue(new File(image, 'opt/tomcat-context/webapps/webapp.war').exists())
        assertEquals('datahub.security.ssl.trustStore=file\\:/opt/tomcat-context/resources/truststore.jks',
                new File(image, 'opt/tomcat-context/resources/local.properties').readLines()[2])
    }

    @Test
    void imageDeployWithoutTomcatContextLeavesTheFoldersEmpty() {
        File jks = temp.newFile('shop.jks')
        project.deployment('plain') {
            dataHubImage('hub') {
                // Single quotes keep $ out of Groovy interpolation. The key store's file name and
                // password reach server.xml as conf/shop.jks and pa$word.
                deployTo(docker) { certificates { keyStore(jks.toPath(), 'pa$word') } }
            }
            // A second image with an empty deployTo block must still be written.
            dataHubImage('other') {
                deployTo(docker) {}
            }
        }.createImagesStructure()
        File image = new File(project.outputImagesDir as String, 'plain/datahub/hub')
        String dockerfile = new File(image, 'Dockerfile').text
        assertTrue(dockerfile.contains('LABEL name="hub"'))
        assertTrue(new File(image, 'server.xml').text.contains('keystoreFile="conf/shop.jks" keystorePass="pa$word"'))
        // Without a tomcatContext the three ENV values are empty and the COPY line has an empty
        // source and target /.
        assertTrue(dockerfile.contains('ENV WEBAPP= RESOURCES_FOLDER= LIBRARIES_FOLDER=\nCOPY  /\n'))
        // local.properties lands at the image root, so the truststore path is /truststore.jks.
        assertEquals('datahub.security.ssl.trustStore=file\\:/truststore.jks', new File(image, 'local.properties').readLines()[2])
    }
}
