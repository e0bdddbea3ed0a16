/*
 * Configures a role instance for UDP multicast messaging by writing the multicast address, port,
 * network interface and debug flag. None of these values depends on the node, so every node gets
 * identical settings.
 */
package de.hybris.installer.platformplugin.platform.cluster.messaging

import de.hybris.installer.platformplugin.platform.HybrisPlatformRole
import groovy.transform.ToString

@ToString(includePackage = false)
class UdpMulticast implements ClusterMessagingStrategy {

    private final String theNetworkInterface
    private final String ip
    private final int thePort
    private final boolean debugFlag

    public UdpMulticast(String networkInterface) {
        this('224.0.0.1', 9999, networkInterface, true)
    }

    public UdpMulticast(String ip, int port, String networkInterface, boolean debug) {
        theNetworkInterface = networkInterface
        this.ip = ip
        thePort = port
        debugFlag = debug
    }

    public void configure(HybrisPlatformRole.RoleInstance ri, int nodeId) {
        ri.udpMulticast {
            address(ip)
            port(thePort)
            networkInterface(theNetworkInterface)
            debug(debugFlag)
        }
    }
}
