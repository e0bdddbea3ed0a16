/*
 * Tests that a cluster is set up on one platform role. For each node it checks the ids, ports and
 * broadcast settings written to that node's instance.properties, and that an instance lacking
 * ports is refused. It also checks that the embedded load balancer hands requests in turn to two
 * local HTTP servers. Each test starts from a new project in its own temporary folder, with a role
 * named 'cluster' whose node folders the tests read as cluster_0, cluster_1 and so on.
 */
package de.hybris.installer.platformplugin.platform.cluster

import com.sun.net.httpserver.HttpServer
import de.hybris.installer.platformplugin.PlatformProjects
import de.hybris.installer.platformplugin.platform.HybrisPlatformRole
import de.hybris.installer.platformplugin.platform.cluster.loadbalancer.EmbeddedLoadBalancer
import org.gradle.api.Project
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertNull
import static org.junit.Assert.fail

class ClusterBuilderTest {

    /**
     * Each test gets a fresh folder that is deleted afterwards, so no test sees another's project
     * or instance files.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    Project project
    HybrisPlatformRole clusterRole

    @Before
    void applyPlugins() {
        // Runs before every test, so the role and its directory are new each time; the role name
        // is what the node folder names cluster_0 and cluster_1 are built from.
        project = PlatformProjects.create(temp)
        clusterRole = new HybrisPlatformRole(project)
        clusterRole.roleName 'cluster'
    }

    /**
     * Reads roleDir/<instance>/config/instance.properties; if setup has not written that file,
     * withReader throws instead of giving empty properties.
     */
    private Properties instanceProperties(String instance) {
        def properties = new Properties()
        new File(clusterRole.roleDir, "${instance}/config/instance.properties").withReader { properties.load(it) }
        properties
    }

    @Test
    void setupWritesIdsPortsAndJgroupsTcpSettingsOfEachNode() {
        def cluster = new ClusterBuilder(project, {
            role clusterRole
            nodes 2
            portsStartingFrom 9100
            messagingBasedOn jgroups()
        })
        // Building the role before the cluster's setup must throw IllegalStateException, so
        // constructing the ClusterBuilder alone must not prepare the role; the empty catch accepts
        // exactly that exception.
        try {
            clusterRole.build()
            fail('a role builds only after its setup')
        } catch (IllegalStateException expected) {
        }
        cluster.setup()
        def first = instanceProperties('cluster_0')
        def second = instanceProperties('cluster_1')
        // Worked expectation for 2 nodes starting at 9100: ids count from 0, maxid is the node
        // count 2, the JGroups TCP bind ports are 7801 and 7802, and the HTTP ports are 9100 and
        // 9105, a step of 5 per node.
        assertEquals(['0', '2', '7801', '9100'], ['cluster.id', 'cluster.maxid', 'cluster.broadcast.method.jgroups.tcp.bind_port', 'tomcat.http.port'].collect { first[it] })
        assertEquals(['1', '2', '7802', '9105'], ['cluster.id', 'cluster.maxid', 'cluster.broadcast.method.jgroups.tcp.bind_port', 'tomcat.http.port'].collect { second[it] })
        // Settings that every node shares are checked on the second node only.
        assertEquals('jgroups', second['cluster.broadcast.methods'])
        assertEquals('127.0.0.1', second['cluster.broadcast.method.jgroups.tcp.bind_addr'])
        assertEquals('jgroups-tcp.xml', second['cluster.broadcast.method.jgroups.configuration'])
        assertEquals('true', second['clustermode'])
    }

    @Test
    void setupWritesUdpMulticastSettingsAndRefusesAnInstanceWithoutPorts() {
        new ClusterBuilder(project, {
            role clusterRole
            nodes 1
            portsStartingFrom 9100
            messagingBasedOn udpMulticast('eth1')
        }).setup()
        def node = instanceProperties('cluster_0')
        assertEquals(['udp', '224.0.0.1', '9999', 'eth1', 'DEBUG'], ['cluster.broadcast.methods', 'cluster.broadcast.method.udp.multicastaddress',
                'cluster.broadcast.method.udp.port', 'cluster.broadcast.method.udp.networkinterface', 'log4j.logger.de.hybris.platform.cache.udp'].collect { node[it] })
        // With UDP multicast the autodiscovery key must stay unset rather than be written empty.
        assertNull(node['cluster.nodes.autodiscovery'])
        try {
            // Gives only an HTTP port; the test expects a NullPointerException whose message names
            // sslPort.
            clusterRole.createInstance { httpPort 9200 }.setup()
            fail('an instance needs all its ports')
        } catch (NullPointerException expected) {
            assertEquals('sslPort is required for setting up role', expected.message)
        }
    }

    @Test
    void embeddedLoadBalancerForwardsRequestsToTheNodesInTurn() {
        // The embedded load balancer takes its classpath from the javalb_dependencies
        // configuration; it is filled with the jars or folders these classes were loaded from, so
        // nothing has to be downloaded.
        project.configurations.create('javalb_dependencies')
        project.dependencies.add('javalb_dependencies', project.files([com.radiux.CdMain, GroovyObject, groovy.xml.XmlSlurper].collect {
            new File(it.protectionDomain.codeSource.location.toURI())
        }))
        def nodes = ['a', 'b'].collect { name ->
            def server = HttpServer.create(new InetSocketAddress(0), 0)
            server.createContext('/') { exchange ->
                byte[] body = "node ${name} ${exchange.requestURI}".bytes
                exchange.sendResponseHeaders(200, body.length)
                exchange.responseBody.withStream { it.write(body) }
            }
            server.start()
            server
        }
        // Opening a server socket on port 0 and closing it at once yields a free port number for
        // the balancer and its admin endpoint.
        int lbPort = new ServerSocket(0).withCloseable { it.localPort }
        int lbAdminPort = new ServerSocket(0).withCloseable { it.localPort }
        def loadBalancer = new EmbeddedLoadBalancer(project, {
            port lbPort
            adminPort lbAdminPort
        })
        try {
            loadBalancer.run(nodes.collect { new LoadBalancer.Node(ip: 'localhost', port: it.address.port) })
            String first = null
            // Polls up to 100 times, 100 ms apart (about 10 seconds), because the balancer may not
            // accept connections yet; an IOException means "not up yet".
            for (int i = 0; i < 100 && first == null; i++) {
                try {
                    first = new URL("http://localhost:${lbPort}/shop").text
                } catch (IOException ignored) {
                    sleep(100)
                }
            }
            String second = new URL("http://localhost:${lbPort}/shop").text
            // Sorting removes the dependence on which node gets the first request; the check is
            // only that two requests reach both nodes.
            assertEquals(['node a /shop', 'node b /shop'], [first, second].sort())
        } finally {
            loadBalancer.stop()
            nodes*.stop(0)
        }
    }
}
