/*
 * Defines a load balancer that is run over a list of nodes (URI, id, IP, port) and later stopped.
 */
package de.hybris.installer.platformplugin.platform.cluster

import groovy.transform.ToString

interface LoadBalancer {

    @ToString(includeFields = true, includePackage = false)
    static class Node {
        URI uri
        String id
        String ip
        int port

    }

    void run(List<Node> nodes)

    void stop()
}
