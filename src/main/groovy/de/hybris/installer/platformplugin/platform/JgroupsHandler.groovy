/*
 * JGroups settings inside a jGroups { } block: every call writes one
 * cluster.broadcast.method.jgroups.* property into the shared PropertiesHandler.
 */
package de.hybris.installer.platformplugin.platform

class JgroupsHandler {

    /**
     * Every key below starts with this prefix; for example, tcpPort(7800) writes
     * cluster.broadcast.method.jgroups.tcp.bind_port=7800.
     */
    static final String PREFIX = 'cluster.broadcast.method.jgroups'

    /**
     * Filled by ClusterSettings through a named-argument constructor.
     */
    PropertiesHandler propertiesHandler

    /**
     * The UDP configuration file is set before the closure runs, so the multicast settings are
     * written next to it. configFile writes the same configuration key.
     */
    void udpPing(@DelegatesTo(UdpPingHandler) Closure closure) {
        propertiesHandler.property "${PREFIX}.configuration", 'jgroups-udp.xml'
        closure.delegate = new UdpPingHandler()
        closure.call()
    }

    void tcpAddress(String address) {
        propertiesHandler.property "${PREFIX}.tcp.bind_addr", address
    }

    /**
     * The port is written as decimal text, so 7800 becomes "7800".
     */
    void tcpPort(int port) {
        propertiesHandler.property "${PREFIX}.tcp.bind_port", Integer.toString(port)
    }

    void channelName(String channelName) {
        propertiesHandler.property "${PREFIX}.channel.name", channelName
    }

    void configFile(String configFile) {
        propertiesHandler.property "${PREFIX}.configuration", configFile
    }

    /**
     * A non-static inner class, so its methods reach the enclosing handler's propertiesHandler and
     * PREFIX.
     */
    class UdpPingHandler {
        void mcast_address(String address) {
            propertiesHandler.property "${PREFIX}.udp.mcast_address", address
        }

        /**
         * Unlike tcpPort, this port is taken as text and written unchanged.
         */
        void mcast_port(String port) {
            propertiesHandler.property "${PREFIX}.udp.mcast_port", port
        }
    }
}
