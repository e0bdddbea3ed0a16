/*
 * Stand-in for phantomjs, which no registry serves here: a WebDriver (JSON wire protocol) server
 * for the calls a smoke test makes. It takes phantomjs's --webdriver=<port> and
 * --webdriver-logfile=<file>, fetches the pages over HTTP and reads their HTML with jsoup; it runs
 * no JavaScript. The script phantomjs/unix/phantomjs on the classpath starts it.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

class PhantomJs {

    private static final int NO_SUCH_ELEMENT = 7
    private static final int UNKNOWN_COMMAND = 9

    static class Session {
        String url = 'about:blank'
        Document page = Jsoup.parse('')
        List<Element> elements = []
    }

    private final Map<String, Session> sessions = [:]
    private File logFile
    private HttpServer server

    static void main(String... args) {
        int port = 8910
        File log = null
        args.each {
            if (it.startsWith('--webdriver=')) {
                // Only the port is used and the server always binds loopback, whereas phantomjs
                // also accepts an ip:port form and listens on that address.
                port = it.substring('--webdriver='.length()).split(':').last() as int
            } else if (it.startsWith('--webdriver-logfile=')) {
                log = new File(it.substring('--webdriver-logfile='.length()))
            }
        }
        new PhantomJs(logFile: log).start(port)
    }

    void start(int port) {
        server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
        server.createContext('/') { HttpExchange exchange ->
            String path = exchange.requestURI.path.replaceFirst('^/wd/hub', '').replaceFirst('/$', '')
            String body = exchange.requestBody.getText('UTF-8')
            logFile?.append("${exchange.requestMethod} ${path} ${body}\n")
            try {
                def (int status, Object value, String sessionId) = handle(exchange.requestMethod, path.split('/').findAll() as List, body ? new JsonSlurper().parseText(body) : [:])
                reply(exchange, status == 0 ? 200 : 500, [sessionId: sessionId, status: status, value: value])
            } catch (Throwable e) {
                reply(exchange, 500, [status: 13, value: [message: e.toString()]])
            }
        }
        server.start()
    }

    private List handle(String method, List<String> path, Map body) {
        if (path == ['status']) {
            return [0, [build: [version: 'stand-in'], os: [name: System.getProperty('os.name')]], null]
        }
        if (path == ['shutdown']) {
            Thread.start { sleep(100); System.exit(0) }
            return [0, null, null]
        }
        if (path == ['session'] && method == 'POST') {
            String id = UUID.randomUUID().toString()
            sessions[id] = new Session()
            return [0, [browserName: 'phantomjs', version: 'stand-in', platform: 'ANY', javascriptEnabled: false, takesScreenshot: false], id]
        }
        Session session = path.size() > 1 && path[0] == 'session' ? sessions[path[1]] : null
        if (session == null) {
            return [UNKNOWN_COMMAND, [message: "Unknown command: ${method} /${path.join('/')}".toString()], null]
        }
        String id = path[1]
        List<String> command = path.drop(2)
        if (command.isEmpty() && method == 'DELETE') {
            sessions.remove(id)
            return [0, null, id]
        }
        if (command == ['url'] && method == 'POST') {
            open(session, body.url as String)
            return [0, null, id]
        }
        if (command == ['url']) {
            return [0, session.url, id]
        }
        if (command == ['title']) {
            return [0, session.page.title(), id]
        }
        if (command == ['source']) {
            return [0, session.page.outerHtml(), id]
        }
        if (command == ['element'] || command == ['elements']) {
            List<Element> found = find(session.page, body.using as String, body.value as String)
            if (command == ['elements']) {
                return [0, found.collect { reference(session, it) }, id]
            }
            return found ? [0, reference(session, found[0]), id] :
                    [NO_SUCH_ELEMENT, [message: "Unable to find element with ${body.using} '${body.value}'".toString()], id]
        }
        // The text is jsoup's text of the fetched HTML, with no layout or script applied, not the
        // rendered visible text phantomjs returns.
        if (command.size() == 3 && command[0] == 'element' && command[2] == 'text') {
            return [0, session.elements[command[1] as int].text(), id]
        }
        // Every other command, such as click, clear or sending keys, answers UnknownCommand in
        // this stub, unlike phantomjs, which carries them out.
        return [UNKNOWN_COMMAND, [message: "Unknown command: ${method} /${path.join('/')}".toString()], id]
    }

    private static void open(Session session, String url) {
        def connection = (HttpURLConnection) new URL(url).openConnection()
        InputStream stream = connection.responseCode >= 400 ? connection.errorStream : connection.inputStream
        String html = stream ? stream.getText('UTF-8') : ''
        session.url = connection.URL.toString()
        session.page = Jsoup.parse(html, session.url)
        session.elements.clear()
    }

    private static List<Element> find(Document page, String using, String value) {
        switch (using) {
            case 'id': return page.getElementById(value) ? [page.getElementById(value)] : []
            case 'css selector': return page.select(value)
            case 'xpath': return page.selectXpath(value)
            case 'name': return page.getElementsByAttributeValue('name', value)
            case 'class name': return page.getElementsByClass(value)
            case 'tag name': return page.getElementsByTag(value)
            case 'link text': return page.select('a').findAll { it.text() == value }
            default: throw new IllegalArgumentException("Unsupported locator strategy: ${using}")
        }
    }

    /**
     * Element ids here are indexes into the session list, which opening a page clears; each lookup
     * appends again, so one element can get several ids.
     */
    private static Map reference(Session session, Element element) {
        session.elements << element
        [ELEMENT: String.valueOf(session.elements.size() - 1)]
    }

    private static void reply(HttpExchange exchange, int status, Map body) {
        byte[] bytes = JsonOutput.toJson(body).getBytes('UTF-8')
        exchange.responseHeaders.add('Content-Type', 'application/json;charset=UTF-8')
        exchange.sendResponseHeaders(status, bytes.length)
        exchange.responseBody.withStream { it.write(bytes) }
    }
}
