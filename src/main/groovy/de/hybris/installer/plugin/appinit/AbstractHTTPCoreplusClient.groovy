/*
 * Sends URL-encoded POST requests to an application init console, whose URL is built from a host
 * and context root, using Groovy HTTPBuilder. sendInitRequestWithRetry wraps sendInitRequest in
 * retry, and the number of attempts comes from the initializationTimeout setting. Each attempt
 * gets a builder from getHTTPBuilder, which reuses one passed to setHTTPBuilder or builds a new
 * one with an optional proxy and proxy credentials. All settings are read through
 * getContextProperty, which checks the context map before the project.
 */
package de.hybris.installer.plugin.appinit

import groovy.transform.ToString
import groovyx.net.http.ContentType
import groovyx.net.http.HTTPBuilder
import org.apache.http.auth.AuthScope
import org.apache.http.auth.UsernamePasswordCredentials
import org.gradle.api.Project
import org.gradle.api.logging.Logger

/**
 * Communication with Coreplus.
 */
@ToString(includeFields = true)
abstract class AbstractHTTPCoreplusClient {
    protected Project project
    protected def httpBuilder
    protected Logger logger

    AbstractHTTPCoreplusClient(Project project) {
        this.logger = project.logger
        this.project = project
    }

    def sendInitRequestWithRetry(Map<String, ?> coreplusContext, String action, Map<String, ?> postBody = [:]) {
        def postCallResult = null
        // Failed attempts are only printed to the project output, and the last successful result
        // is read back from the local the closure assigns.
        retry(getInitializationTimeout(coreplusContext), { e -> log(e.toString()) }) {
            postCallResult = sendInitRequest(coreplusContext, action, postBody)
        }
        return postCallResult
    }

    def sendInitRequest(Map<String, ?> coreplusContext, String action, Map<String, ?> postBody = [:]) {
        String postStatus = null
        def (url, http) = getHTTPBuilder(coreplusContext)
        log("Url: ${url}")
        // The status code is turned into a string and searched for 20 followed by a digit, so 200
        // and 204 pass but 210 fails the assertion.
        http.post(path: action, body: postBody,
                requestContentType: ContentType.URLENC) { resp ->
            postStatus = resp.statusLine
            // status code should contain 20x
            assert resp.statusLine.statusCode =~ /20\d/
        }
        return [url, postStatus]
    }

    void log(String message) {
        project.println(message)
    }

    String getAppInitUrl(def coreplusContext) {
        def contextRoot = getContextProperty(coreplusContext, "contextRoot")
        def host = getContextProperty(coreplusContext, "host", true, "http://localhost:8080")
        "${host}/${contextRoot}/init-app-web/console/main"
    }

    def getHTTPBuilder(Map<String, ?> coreplusContext) {
        def url = getAppInitUrl(coreplusContext)
        // A builder built here is not stored in the field, so without an injected builder each
        // call creates a new one.
        if (httpBuilder == null) {
            def myHttpBuilder = new HTTPBuilder(url)
            def httpProxy = getHTTPProxy(coreplusContext)
            if (httpProxy != null) {
                myHttpBuilder.setProxy(httpProxy.host, httpProxy.port, "http")
                def proxyAuth = getContextProperty(coreplusContext, "proxyAuth", true)
                if (proxyAuth != null) {
                    // The credentials apply only to the proxy's host and port, and proxyAuth must
                    // provide a username and a password.
                    myHttpBuilder.client.getCredentialsProvider().setCredentials(
                            new AuthScope(httpProxy.host, httpProxy.port),
                            new UsernamePasswordCredentials(proxyAuth.username, proxyAuth.password))
                }
            }
            return [url, myHttpBuilder]
        } else {
            return [url, httpBuilder]
        }
    }

    void setHTTPBuilder(def httpBuilder) {
        this.httpBuilder = httpBuilder
    }

    def getHTTPProxy(Map<String, ?> coreplusContext) {
        getContextProperty(coreplusContext, "httpProxy", true)
    }

    private int getInitializationTimeout(Map<String, ?> coreplusContext) {
        // The default of 0 gives exactly one attempt with no waiting.
        getContextProperty(coreplusContext, "initializationTimeout", true, 0)
    }

    // looks the key up in the context first, then in the project
    protected def getContextProperty(Map<String, ?> coreplusContext, String key, boolean optional = false, def defaultValue = null) {
        if (coreplusContext?.get(key) != null) {
            return coreplusContext.get(key)
        } else if (!optional || project.ext.has(key)) {
            return project?.property(key)
        } else {
            return defaultValue
        }
    }

    // runs body up to timeout + 1 times, waiting one second between failed attempts
    def retry(int timeout = 0, Closure errorHandler = { e -> logger.warn(e.message) }, Closure body) {
        // A timeout of 3 gives 4 attempts with up to 3 one-second waits between them.
        int times = timeout + 1
        int retries = 0
        def exceptions = []
        while (retries++ < times) {
            boolean pause
            try {
                return body.call()
            } catch (Exception e) {
                exceptions << e
                errorHandler.call(e)
                // There is no wait after the final attempt, so the exception follows at once.
                pause = retries < times
            }
            if (pause) {
                synchronized (this) {
                    // Object.wait must be called while holding this object's monitor.
                    wait(1000)
                }
            }
        }

        throw new MultipleFailureException("Failed after ${timeout} sec of timeout", exceptions)
    }
}
