/*
 * Stand-in for the application's init endpoint (<contextRoot>/init-app-web/console/<action>), which
 * can't be had here. It accepts form POSTs, records each one (path and decoded form) and answers
 * 200, or 500 for the next `failures` requests, so the client's retry and failure paths can be seen.
 * Run: java -cp <classpath> stubs.InitAppServer <port>
 */
package stubs

import com.sun.net.httpserver.HttpServer

class InitAppServer {
    final List<Map> requests = Collections.synchronizedList([])
    int failures = 0
    private HttpServer server

    InitAppServer start(int port) {
        server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
        server.createContext('/') { exchange ->
            def form = exchange.requestBody.text.split('&').findAll().collectEntries {
                def (key, value) = it.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') }
                [(key): value]
            }
            requests << [method: exchange.requestMethod, path: exchange.requestURI.path, form: form]
            println "${exchange.requestMethod} ${exchange.requestURI.path} ${form}"
            int status = failures-- > 0 ? 500 : 200
            byte[] body = (status == 200 ? 'OK' : 'FAILED').bytes
            exchange.responseHeaders.add('Content-Type', 'text/plain')
            exchange.sendResponseHeaders(status, body.length)
            exchange.responseBody.withStream { it.write(body) }
        }
        server.start()
        return this
    }

    int getPort() {
        server.address.port
    }

    void stop() {
        server.stop(0)
    }

    static void main(String[] args) {
        def server = new InitAppServer().start(args ? args[0] as int : 9001)
        println "init endpoint stand-in listening on port ${server.port}"
    }
}
