/*
 * Stand-in for the embedded load balancer's main class, which is not served here. It reads the XML
 * config that EmbeddedLoadBalancer writes, forwards the requests on each mapped port to that
 * port's real servers in turn (round robin, over plain HTTP), and stops on a GET of
 * /slb/shutdown on the admin port.
 */
package com.radiux

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.util.concurrent.atomic.AtomicInteger

class CdMain {

    private static final List<String> HOP_HEADERS = ['host', 'connection', 'content-length', 'transfer-encoding']

    static void main(String... args) {
        def config = new XmlSlurper().parse(new File(args[0]))
        List<HttpServer> servers = []
        config.mappings.port.each { mapping ->
            List<String> nodes = mapping.realServer.collect { "http://${it.@ip}:${it.@port}".toString() }
            def next = new AtomicInteger()
            def server = HttpServer.create(new InetSocketAddress(mapping.@number.toInteger()), 0)
            server.createContext('/') { HttpExchange exchange ->
                forward(exchange, nodes[Math.floorMod(next.getAndIncrement(), nodes.size())])
            }
            servers << server
        }
        def admin = HttpServer.create(new InetSocketAddress(config.admin.port.toInteger()), 0)
        admin.createContext('/slb/shutdown') { HttpExchange exchange ->
            reply(exchange, 200, 'Load balancer stopped'.bytes)
            Thread.start { servers*.stop(0) }
        }
        servers << admin
        servers*.start()
    }

    private static void forward(HttpExchange exchange, String node) {
        try {
            def connection = (HttpURLConnection) new URL(node + exchange.requestURI).openConnection()
            connection.requestMethod = exchange.requestMethod
            connection.instanceFollowRedirects = false
            exchange.requestHeaders.each { name, values ->
                if (!(name.toLowerCase() in HOP_HEADERS)) {
                    values.each { connection.addRequestProperty(name, it) }
                }
            }
            byte[] body = exchange.requestBody.bytes
            if (body) {
                connection.doOutput = true
                connection.outputStream.withStream { it.write(body) }
            }
            int status = connection.responseCode
            def stream = status >= 400 ? connection.errorStream : connection.inputStream
            byte[] answer = stream ? stream.bytes : new byte[0]
            connection.headerFields.each { name, values ->
                if (name && !(name.toLowerCase() in HOP_HEADERS)) {
                    exchange.responseHeaders.put(name, values)
                }
            }
            reply(exchange, status, answer)
        } catch (IOException e) {
            reply(exchange, 502, "Node ${node} can't be reached: ${e.message}".bytes)
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) {
        exchange.sendResponseHeaders(status, body.length ?: -1)
        exchange.responseBody.withStream { it.write(body) }
    }
}
