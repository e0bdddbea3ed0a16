/*
 * Stand-in for the Docker Engine, which does not run here: a small HTTP server for the Engine API
 * calls the containerization plug-in makes through docker-client. A build reads the context tar,
 * needs its Dockerfile and keeps the image (id, tag and files); push and remove answer from the
 * images built. Start it with `stubs.DockerEngine <port>` and point DOCKER_HOST at
 * tcp://127.0.0.1:<port>.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.apache.commons.io.IOUtils

import java.security.MessageDigest

class DockerEngine {

    static class Image {
        String id
        String tag
        Map<String, byte[]> files
    }

    /** The images built, by tag. */
    final Map<String, Image> images = Collections.synchronizedMap([:])
    private HttpServer server

    static void main(String... args) {
        new DockerEngine().start(args ? args[0] as int : 2375)
    }

    DockerEngine start(int port) {
        server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
        server.createContext('/') { HttpExchange exchange ->
            try {
                handle(exchange, exchange.requestURI.path.replaceFirst('^/v[0-9.]+/', '/'))
            } catch (Exception e) {
                reply(exchange, 500, [message: e.toString()])
            }
        }
        server.start()
        this
    }

    int getPort() {
        server.address.port
    }

    void stop() {
        server.stop(0)
    }

    private void handle(HttpExchange exchange, String path) {
        Map<String, String> query = (exchange.requestURI.rawQuery ?: '').split('&').findAll().collectEntries {
            def pair = it.split('=', 2)
            [(URLDecoder.decode(pair[0], 'UTF-8')): pair.length > 1 ? URLDecoder.decode(pair[1], 'UTF-8') : '']
        }
        String method = exchange.requestMethod
        if (method == 'GET' && path == '/_ping') {
            reply(exchange, 200, 'OK')
        } else if (method == 'GET' && path == '/version') {
            // Fixed values in this stub; the Docker Engine reports its own version, API version
            // and OS.
            reply(exchange, 200, [Version: '20.10.0', ApiVersion: '1.41', Os: 'linux'])
        } else if (method == 'POST' && path == '/build') {
            build(exchange, query.t, query.dockerfile ?: 'Dockerfile')
        } else if (method == 'POST' && path ==~ '/images/.+/push') {
            String name = path.substring('/images/'.length(), path.length() - '/push'.length())
            push(exchange, query.tag ? "${name}:${query.tag}".toString() : name)
        } else if (method == 'DELETE' && path.startsWith('/images/')) {
            // Images are looked up by tag only, so deleting by image ID gives 404 here, while the
            // Docker Engine also removes an image by its ID.
            Image image = images.remove(withTag(path.substring('/images/'.length())))
            if (image) {
                reply(exchange, 200, [[Untagged: image.tag], [Deleted: image.id]])
            } else {
                reply(exchange, 404, [message: "No such image: ${path.substring('/images/'.length())}".toString()])
            }
        } else {
            reply(exchange, 404, [message: "page not found: ${method} ${path}".toString()])
        }
    }

    private void build(HttpExchange exchange, String tag, String dockerfile) {
        Map<String, byte[]> files = [:]
        def input = new BufferedInputStream(exchange.requestBody)
        input.mark(8)
        boolean compressed = input.read() == 0x1f
        input.reset()
        def tar = new TarArchiveInputStream(compressed ? new CompressorStreamFactory().createCompressorInputStream(input) : input)
        for (def entry = tar.nextTarEntry; entry != null; entry = tar.nextTarEntry) {
            if (!entry.directory) {
                files[entry.name.replaceFirst('^\\./', '')] = IOUtils.toByteArray(tar)
            }
        }
        List<Map> messages = []
        if (!files.containsKey(dockerfile)) {
            messages << [error: "Cannot locate specified Dockerfile: ${dockerfile}".toString()]
        } else {
            // Nothing in the Dockerfile runs in this stub: the ID is a SHA-256 of the sorted file
            // names and contents, and each non-comment line is only echoed as a step, unlike the
            // Docker Engine, which executes them.
            def digest = MessageDigest.getInstance('SHA-256')
            files.sort().each { name, content -> digest.update(name.bytes); digest.update(content) }
            String id = digest.digest().encodeHex().toString()
            new String(files[dockerfile], 'UTF-8').readLines().findAll { it.trim() && !it.trim().startsWith('#') }.eachWithIndex { line, i ->
                messages << [stream: "Step ${i + 1} : ${line.trim()}\n".toString()]
            }
            messages << [stream: "Successfully built ${id.take(12)}\n".toString()]
            if (tag) {
                images[withTag(tag)] = new Image(id: "sha256:${id}", tag: withTag(tag), files: files)
                messages << [stream: "Successfully tagged ${withTag(tag)}\n".toString()]
            }
        }
        replyStream(exchange, messages)
    }

    private void push(HttpExchange exchange, String name) {
        Image image = images[withTag(name)]
        if (image) {
            // No registry is contacted here, unlike a real push; the reported size is the sum of
            // the context file sizes.
            replyStream(exchange, [[status: "The push refers to repository [${name}]".toString()],
                                   [status: "${image.tag.split(':').last()}: digest: ${image.id} size: ${image.files.values().sum { it.length }}".toString()]])
        } else {
            replyStream(exchange, [[error: "An image does not exist locally with the tag: ${name}".toString()]])
        }
    }

    private static String withTag(String name) {
        name.substring(name.lastIndexOf('/') + 1).contains(':') ? name : "${name}:latest".toString()
    }

    private static void replyStream(HttpExchange exchange, List<Map> messages) {
        reply(exchange, 200, messages.collect { JsonOutput.toJson(it) }.join('\r\n'))
    }

    private static void reply(HttpExchange exchange, int status, Object body) {
        byte[] bytes = (body instanceof String ? body : JsonOutput.toJson(body)).getBytes('UTF-8')
        exchange.responseHeaders.add('Content-Type', body instanceof String && !body.startsWith('{') ? 'text/plain' : 'application/json')
        exchange.sendResponseHeaders(status, bytes.length ?: -1)
        exchange.responseBody.withStream { it.write(bytes) }
    }
}
