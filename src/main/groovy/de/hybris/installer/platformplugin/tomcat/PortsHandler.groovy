/*
 * Holds the HTTP and SSL port numbers set through DSL calls; a port never set stays 0.
 */
package de.hybris.installer.platformplugin.tomcat

class PortsHandler {
    private int http
    private int ssl

    void http(int http) {
        this.http = http
    }

    void ssl(int ssl) {
        this.ssl = ssl
    }

    int getHttp() {
        return http
    }

    int getSsl() {
        return ssl
    }
}
