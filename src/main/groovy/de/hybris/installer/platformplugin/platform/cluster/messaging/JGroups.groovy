/*
 * Configures a role instance for JGroups messaging over TCP, writing a fixed address, channel name
 * and config file. The port is either one fixed value for all nodes or derived for each node from
 * its index.
 */
package de.hybris.installer.platformplugin.platform.cluster.messaging

import de.hybris.installer.platformplugin.platform.HybrisPlatformRole
import groovy.transform.ToString

@ToString(includePackage = false)
class JGroups implements ClusterMessagingStrategy {

    private String ip
    private int port
    private String theChannelName
    private String theConfigFile

    public JGroups(String ip, int port, String channelName, String configFile) {
        this.ip = ip
        this.port = port
        theChannelName = channelName
        theConfigFile = configFile
    }

    public JGroups() {
        // Defaults to loopback with port 0, so configure derives a distinct port for each node.
        this('127.0.0.1', 0, 'hybris-broadcast', 'jgroups-tcp.xml')
    }

    public void configure(HybrisPlatformRole.RoleInstance ri, int idx) {
        // Without a configured port, each node gets its own port derived from its index
        Integer actualPort = 0
        if (port > 0) {
            actualPort = port
        } else {
            // For example, index 2 gives port 7802.
            actualPort = 7800 + idx
        }
        ri.jGroups {
            tcpAddress(ip)
            tcpPort(actualPort)
            channelName(theChannelName)
            configFile(theConfigFile)
        }
    }
}
