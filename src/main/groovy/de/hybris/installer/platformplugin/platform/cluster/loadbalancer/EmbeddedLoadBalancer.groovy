/*
 * Configures and drives an external Java load balancer from a Gradle build. The constructor runs a
 * configuration closure against the new instance, so its setter-style methods can replace the
 * default host and ports before anything starts. run writes an XML config for the given nodes to a
 * temp file, then launches the balancer's main class with the javalb_dependencies jars. stop sends
 * an HTTP GET to the shutdown path on the admin port, which must be the same admin port written
 * into that config.
 */
package de.hybris.installer.platformplugin.platform.cluster.loadbalancer

import de.hybris.installer.platformplugin.platform.cluster.LoadBalancer
import de.hybris.installer.platformplugin.util.HybrisPluginUtils
import groovy.xml.MarkupBuilder
import java.nio.file.Files
import java.nio.file.Path
import org.gradle.api.Project

class EmbeddedLoadBalancer implements LoadBalancer {
    private Project project

    private String host = "localhost"
    private int adminPort = 8001
    private int port = 8002
    private String nodeCookieName = "slb_node_id"
    private String shutdownPath = "slb/shutdown"
    private Set<String> stickyCookieNames = new HashSet<>()

    EmbeddedLoadBalancer(Project project, Closure closure) {
        this.project = project

        // Delegating to this lets a block such as { port 9002 } reach these setters; under the
        // default resolve strategy the closure's owner is still tried first.
        closure.delegate = this
        closure()
    }

    @Override
    void run(List<LoadBalancer.Node> nodes) {
        log "Starting embedded load balancer..."
        def configFile = createConfigFile(nodes)

        log "\tConfig file created: ${configFile}"

        def jars = []
        // Each file resolved from the project's javalb_dependencies configuration becomes an
        // absolute classpath entry, so that configuration must exist on the project.
        project.configurations.javalb_dependencies.each { jars.add(it.absolutePath) }

        HybrisPluginUtils.runJava(jars, "com.radiux.CdMain", [configFile.toString()])

        log "\tEmbedded load balancer is running"
    }

    @Override
    void stop() {
        log "Stopping embedded load balancer..."

        def shutdownUrl = getShutdownUrl()
        log "\tSending request to ${shutdownUrl}"

        try {
            // Reading the URL's text performs the GET; only ConnectException is handled, so any
            // other I/O failure propagates to the caller.
            def response = shutdownUrl.text
            log "\tReceived: ${response}"
        } catch(ConnectException ex) {
            log "\tCan\'t connect. Load balancer is not running or has been already stopped."
        }
    }


    void host(String host) {
        this.host = host
    }

    void port(int port) {
        this.port = port
    }

    void adminPort(int adminPort) {
        this.adminPort = adminPort
    }

    void nodeCookieName(String nodeCookieName) {
        this.nodeCookieName = nodeCookieName
    }

    void stickySessionForCookie(String cookieName) {
        stickyCookieNames.add(cookieName)
    }


    // Writes the load balancer XML configuration to a temporary file
    private Path createConfigFile(List<LoadBalancer.Node> nodes) {
        def path = Files.createTempFile("config", ".xml")
        def xmlWriter = new StringWriter()
        def xmlMarkup = new MarkupBuilder(xmlWriter)

        xmlMarkup.root() {
            logger() {
                enabled('true')
                logFile('./logs/javalb.log')
                stdout('true')
            }
            admin () {
                docRoot('.')
                port("${adminPort}")
                tune('dgplq:dgplq')
                allowedIPs('127.0.0.1')
            }
            mappings() {
                // This is the client-facing port, 8002 unless overridden.
                port(number: "${port}") {
                    protocol('https')
                    sticknessTime(1800000)
                    pingTime(20000)
                    //nodes
                    nodes.each { n ->
                        realServer (ip: n.ip, port: n.port) {
                            weight(1)
                        }
                    }

                    pool(min:5, max:100, qsize:100, keepAlive:300000)

                    socketOpt(type: 'internal', noDelay: 'false', keepAlive: 'true', timeout: 0,  recvBuf: 4096, sendBuf: 4096)
                    socketOpt(type: 'external', noDelay: 'false', keepAlive: 'true', timeout: 0,  recvBuf: 4096, sendBuf: 4096)
                }
            }
        }

        // The XML is built fully in memory first and only then written to the temp file whose path
        // is handed to the Java process.
        PrintWriter printWriter = new PrintWriter(path .toFile())
        printWriter.print(xmlWriter.toString())
        printWriter.close()

        return path
    }

    private URL getShutdownUrl() {
        return "http://${host}:${adminPort}/${shutdownPath}".toURL()
    }

    private def log(String message) {
        project.println(message)
    }
}
