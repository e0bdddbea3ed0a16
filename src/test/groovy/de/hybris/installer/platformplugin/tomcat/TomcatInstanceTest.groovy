/*
 * Tests a Tomcat instance that the project's tomcat extension sets up in installerWorkDir/node1.
 * It checks the ports, keystore and log valve in server.xml, the deployed wars, context.xml and
 * wrapper.conf. It also checks the catalina options file written on start and the lines that start
 * and stop leave in logs/catalina.out. Each test uses a new project in its own temporary folder.
 */
package de.hybris.installer.platformplugin.tomcat

import de.hybris.installer.platformplugin.PlatformProjects
import org.gradle.api.Project
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.nio.file.Paths

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertTrue

class TomcatInstanceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    Project project
    File instanceDir

    @Before
    void applyPlugins() {
        project = PlatformProjects.create(temp)
        // The folder that instance('node1') is expected to write into; every assertion reads files
        // below it.
        instanceDir = new File(project.installerWorkDir as String, 'node1')
    }

    @Test
    void setupWritesServerXmlAndWrapperConfAndDeploysTheWebApps() {
        // Empty files are enough, since only their copying under the given names is checked.
        File shop = temp.newFile('shop-1.0.war')
        File admin = temp.newFile('admin-1.0.war')
        project.tomcat.instance('node1').setup {
            ports {
                http 9101
                ssl 9102
            }
            webApps {
                webApp 'shop.war', shop
                webApp 'admin.war', admin
            }
            certificates {
                keyStore Paths.get('/keys/server.jks'), 'secret'
            }
        }
        def server = new XmlSlurper().parse(new File(instanceDir, 'conf/server.xml'))
        def connectors = server.Service.Connector
        // The first connector is HTTP and the second is SSL; the HTTP connector redirects to the
        // SSL port.
        assertEquals(['9101', '9102'], connectors.collect { it.@port.text() })
        assertEquals('9102', connectors[0].@redirectPort.text())
        assertEquals('/keys/server.jks', connectors[1].@keystoreFile.text())
        assertEquals('secret', connectors[1].@keystorePass.text())
        // The access-log valve must write into this instance's own logs folder.
        assertEquals("${instanceDir}/logs".toString(), server.Service.Engine.Host.Valve.@directory.text())
        // Wars are deployed under the name given to webApp, not their file name: shop-1.0.war
        // becomes shop.war. File.list has no fixed order, hence the sort.
        assertEquals(['admin.war', 'shop.war'], new File(instanceDir, 'webapps').list().sort() as List)
        assertTrue(new File(instanceDir, 'conf/context.xml').exists())
        def wrapper = new Properties()
        new File(instanceDir, 'conf/wrapper.conf').withReader { wrapper.load(it) }
        // The wrapper passes catalina.base as its second additional Java argument, which ties the
        // service to this instance folder.
        assertEquals("-Dcatalina.base=${instanceDir}".toString(), wrapper['wrapper.java.additional.2'])
        assertEquals('32000', wrapper['wrapper.port.min'])
        // Only the prefix is fixed; what follows tomcat_node1_ is not checked.
        assertTrue(wrapper['wrapper.ntservice.name'].startsWith('tomcat_node1_'))
    }

    @Test
    void withoutCertificatesTheDefaultKeystoreIsUsedAndStartAddsNoTrustStore() {
        // Sets no SSL port and no certificates, yet an SSL connector is still written, with the
        // default keystore and password.
        def instance = project.tomcat.instance('node1').setup { ports { http 9101 } }
        def ssl = new XmlSlurper().parse(new File(instanceDir, 'conf/server.xml')).Service.Connector[1]
        assertEquals('${catalina.home}/lib/keystore', ssl.@keystoreFile.text())
        assertEquals('123456', ssl.@keystorePass.text())
        // A null option string adds nothing, so the options file holds only its encoding line and
        // an empty line; waitFor makes sure the file is complete before it is read.
        instance.start(null).waitFor()
        assertEquals(['#encoding=UTF-8', ''], new File(instanceDir, 'conf/catalinaOpts.conf').readLines())
    }

    @Test
    void startAddsTheTrustStoreOfTheCertificatesUnlessTheOptionsNameOne() {
        def instance = project.tomcat.instance('node1').setup {
            // Only a trust store is given, so the keystore defaults and the ports are left as in
            // the other tests.
            certificates { trustStore Paths.get('/keys/trust.jks'), 'changeit' }
        }
        instance.start('-Xmx2g').waitFor()
        // The given options come first, then the trust store path and its password as system
        // properties.
        String opts = '-Xmx2g -Djavax.net.ssl.trustStore=/keys/trust.jks -Djvm.javax.net.ssl.trustStorePassword=changeit'
        assertEquals(opts, new File(instanceDir, 'conf/catalinaOpts.conf').readLines()[1])
        instance.stop()
        // Start must log its CATALINA_BASE and options, and stop must log an empty CATALINA_OPTS,
        // in that order.
        assertEquals(["catalina start CATALINA_BASE=${instanceDir} CATALINA_OPTS=${opts}".toString(),
                      "catalina stop CATALINA_BASE=${instanceDir} CATALINA_OPTS=".toString()],
                new File(instanceDir, 'logs/catalina.out').readLines())
    }
}
