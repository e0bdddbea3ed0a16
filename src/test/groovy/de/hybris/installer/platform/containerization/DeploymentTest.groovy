/*
 * Tests the containerization deployment DSL against the DockerEngine from stubs, which is started
 * on a free port before each test and stopped after it. The main test writes the platform, hsql
 * and mongo image folders, builds them through a Spotify Docker client aimed at that engine, then
 * pushes and removes them. The other tests cover a platform image with templates properties but no
 * aspect, and the two failures when a solr template folder or a Dockerfile is missing.
 */
package de.hybris.installer.platform.containerization

import com.spotify.docker.client.DefaultDockerClient
import com.spotify.docker.client.exceptions.DockerException
import de.hybris.installer.platformplugin.PlatformProjects
import org.gradle.api.Project
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.DockerEngine

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertTrue
import static org.junit.Assert.fail

class DeploymentTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    Project project
    DockerEngine engine

    @Before
    void applyPlugins() {
        project = PlatformProjects.create(temp)
        project.pluginManager.apply(PlatformContainerizationPlugin)
        // Port 0 lets the engine take a free port, which the tests read back from engine.port.
        engine = new DockerEngine().start(0)
    }

    @After
    void stopEngine() {
        // Runs even when a test fails, so no engine is left listening.
        engine.stop()
    }

    @Test
    void imagesStructureIsWrittenThenBuiltPushedAndRemoved() {
        File hsqldbJar = temp.newFile('hsqldb-2.5.2.jar')
        def hybris = project.platform {}
        def docker = DefaultDockerClient.builder().uri("http://127.0.0.1:${engine.port}").build()
        // The image tags are <deployment>_<image>, such as shop_platform.
        def shop = project.deployment('shop') {
            dockerClient docker
            platformImage('platform') {
                basedOn hybris
                // default.aspect becomes ENV ASPECT=backoffice in the platform Dockerfile.
                templatesProperties { property 'default.aspect', 'backoffice' }
                aspect('backoffice') { enabledWebApps 'backoffice' }
            }
            hsqlImage('hsql') {
                // The jar is copied into the image folder under its own file name.
                hsqlJarPath hsqldbJar.path
                // db.name sets the data path, here file:/opt/hsqldb/data/shop.
                properties { property 'db.name', 'shop' }
            }
            mongoImage('mongo')
        }
        shop.createImagesStructure()
        File output = new File(project.outputImagesDir as String, 'shop')
        assertTrue(new File(output, 'hsql/Dockerfile').text.contains('file:/opt/hsqldb/data/shop'))
        assertTrue(new File(output, 'hsql/hsqldb-2.5.2.jar').exists())
        assertTrue(new File(output, 'platform/Dockerfile').text.contains('ENV ASPECT=backoffice'))
        assertTrue(new File(output, 'platform/binaries/hybrisServer-Platform.zip').exists())
        // The last line of the backoffice aspect's file lists the given web app followed by
        // processing.
        assertEquals('enabledWebApps=backoffice,processing', new File(output, 'platform/aspects/backoffice/enabledWebApps.properties').readLines().last())
        // drop(2) skips the script's first two lines; the build lines follow the order the images
        // were declared in.
        assertEquals(['docker build -t shop_platform ./platform', 'docker build -t shop_hsql ./hsql', 'docker build -t shop_mongo ./mongo'],
                new File(output, 'build-images.sh').readLines().drop(2))

        shop.buildImages()
        // The engine stores each tag with :latest; the key set is sorted so the check does not
        // rest on map order.
        assertEquals(['shop_hsql:latest', 'shop_mongo:latest', 'shop_platform:latest'], engine.images.keySet().sort())
        // The build context sent to the engine carries the same Dockerfile that was written to
        // disk.
        assertEquals(new File(output, 'hsql/Dockerfile').text, new String(engine.images['shop_hsql:latest'].files['Dockerfile'], 'UTF-8'))
        shop.pushImages()
        shop.removeImages()
        assertEquals([:], engine.images)
        // Removing again, with no images left, must not throw.
        shop.removeImages()
    }

    @Test
    void platformImageWithTemplatesPropertiesButNoAspectIsWritten() {
        def hybris = project.platform {}
        project.deployment('plain') {
            platformImage('platform') {
                basedOn hybris
                templatesProperties { property 'default.aspect', 'backoffice' }
            }
        }.createImagesStructure()
        File output = new File(project.outputImagesDir as String, 'plain/platform')
        assertTrue(new File(output, 'Dockerfile').text.contains('ENV ASPECT=backoffice'))
        // Without an aspect block no aspects folder is written, even though default.aspect is set.
        assertFalse(new File(output, 'aspects').exists())
    }

    @Test
    void imagesWithoutTemplateOrDockerfileFail() {
        File solr = temp.newFolder('solr')
        try {
            project.deployment('search') {
                // The solr image needs a template folder, so writing the structure fails with
                // UnsupportedOperationException.
                solrImage('solr') { solrDistribution solr.path }
            }.createImagesStructure()
            fail('a solr image needs its template folder')
        } catch (UnsupportedOperationException expected) {
        }
        File template = temp.newFolder('template')
        new File(template, 'start.sh').text = 'echo start'
        def custom = project.deployment('custom') {
            dockerClient DefaultDockerClient.builder().uri("http://127.0.0.1:${engine.port}").build()
            // The template folder holds only start.sh, so the structure is written but the build
            // fails.
            worker(template.path)
        }
        custom.createImagesStructure()
        try {
            custom.buildImages()
            fail('an image needs a Dockerfile')
        } catch (DockerException expected) {
            // This message comes back from the engine, not from the plugin.
            assertEquals('Cannot locate specified Dockerfile: Dockerfile', expected.message)
        }
    }
}
