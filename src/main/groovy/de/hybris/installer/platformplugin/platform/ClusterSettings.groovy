/*
 * Builds cluster configuration by recording key/value properties through a PropertiesHandler that
 * the implementing class supplies. clusterSetup writes clustermode and then runs a closure against
 * the trait itself. Inside that closure, jGroups, udpMulticast and udpUnicast each write
 * cluster.broadcast.methods and pass a nested closure to a handler object. Each handler shares the
 * same PropertiesHandler, so all settings end up in one property set. The recorded properties are
 * persisted only when store() is called.
 */
package de.hybris.installer.platformplugin.platform

/**
 * Configuration for clustering
 */
trait ClusterSettings {

    // Every setting in this trait and its nested handlers goes through the object returned here,
    // so implementing classes must provide it.
    abstract PropertiesHandler getPropertiesHandler()

    /**
     * Enable cluster and add cluster settings inside closure
     */
    @Deprecated
    void clusterSettings(final @DelegatesTo(ClusterSettings) Closure closure) {
        // Forwards unchanged, so both names set cluster mode and run the closure in exactly the
        // same way.
        clusterSetup(closure)
    }

    /**
     * Enable cluster and add cluster settings inside closure
     */
    void clusterSetup(final @DelegatesTo(ClusterSettings) Closure closure) {
        // Written before the closure runs, so clustermode is recorded even when the closure is
        // empty or throws.
        propertiesHandler.property 'clustermode', 'true'

        // Delegating to the trait lets the closure call id, jGroups, enableAutodiscovery and the
        // rest without a receiver.
        closure.delegate = this
        closure.call()
    }

    void store() {
        // The other methods only record properties on the handler; this call is what persists
        // them.
        propertiesHandler.store()
    }

    /**
     * Define id for cluster.id param
     *
     * @param id to leave empty pass empty string
     */
    @Deprecated
    void id(final String id) {
        // The value is passed through as given, so an empty string is written as an empty
        // cluster.id.
        propertiesHandler.property 'cluster.id', id
    }

    /**
     * Define cluster.maxid param value
     */
    @Deprecated
    void maxId(final String maxId) {
        propertiesHandler.property 'cluster.maxid', maxId
    }

    /**
     * Enable auto discovery of cluster nodes
     */
    void enableAutodiscovery() {
        // jGroupsEnable also writes this key with 'true'.
        propertiesHandler.property 'cluster.nodes.autodiscovery', 'true'
    }

    /**
     * Disable auto discovery of cluster nodes
     */
    void disableAutodiscovery() {
        propertiesHandler.property 'cluster.nodes.autodiscovery', 'false'
    }

    /**
     * Jgroups settings
     */
    void jGroups( final @DelegatesTo(JgroupsHandler) Closure closure ) {
        // The broadcast properties are written before the closure runs, so they are present even
        // if the closure configures nothing.
        jGroupsEnable()

        // The handler is built with this trait's PropertiesHandler, so whatever it sets lands in
        // the same property set.
        closure.delegate = new JgroupsHandler( propertiesHandler : propertiesHandler )
        closure.call()
    }

    /**
     * jGroups with standard settings
     */
    void jGroups() {
        jGroups {
            udpPing {
                mcast_address '224.0.0.1'
                mcast_port '45588'
            }
        }
    }

    /**
     * add jgroup settings
     */
    private void jGroupsEnable() {
        // JGroups setup always switches autodiscovery on, whatever was configured before.
        enableAutodiscovery()
        propertiesHandler.property 'cluster.broadcast.methods', 'jgroups'
        propertiesHandler.property 'cluster.broadcast.method.jgroups', 'de.hybris.platform.cluster.jgroups.JGroupsBroadcastMethod'
    }

    /**
     *  Configure UDP multicast cache invalidation.
     *
     *  @note This is outdated and non-recommended option
     *
     * @param closure with udp settings
     */
    @Deprecated
    void udpMulticast(final @DelegatesTo(UdpMulticastHandler) Closure closure) {
        // Selects 'udp' before the closure runs, as in jGroups.
        udpMulticastEnable()

        closure.delegate = new UdpMulticastHandler( propertiesHandler : propertiesHandler )
        closure.call()
    }

    /**
     * UDP multicast with standard settings 224.0.0.0 with port 9997
     */
    @Deprecated
    void udpMulticast() {
        udpMulticastEnable()

        def handler = new UdpMulticastHandler( propertiesHandler : propertiesHandler )
        handler.standardSettings()
    }

    // Unlike jGroupsEnable, this does not touch autodiscovery.
    private udpMulticastEnable() {
        propertiesHandler.property 'cluster.broadcast.methods', 'udp'
    }

    /**
     * <p>
     *     Ping broadcast over UDP unicast,
     *     used to synchronize cluster actions across all nodes
     * </p>
     * <p>
     *     @note This is outdated and non-recommended option
     * </p>
     *
     */
    @Deprecated
    void udpUnicast(final @DelegatesTo(UdpUnicastHandler) Closure closure) {
        // Selects the 'unicast' method inline, with no separate enable helper.
        propertiesHandler.property( 'cluster.broadcast.methods', 'unicast' )

        closure.delegate = new UdpUnicastHandler( propertiesHandler : propertiesHandler )
        closure.call()
    }

    /**
     * UDP multicast settings
     */
    @Deprecated
    static class UdpMulticastHandler {
        /**
         * Filled by the trait through a named-argument constructor, and shared with the trait.
         */
        private PropertiesHandler propertiesHandler

        /**
         * Address like 224.0.0.0
         */
        void address(final String address) {
            Objects.requireNonNull( address, "cluster.broadcast.method.udp.multicastaddress is required" )

            propertiesHandler.property 'cluster.broadcast.method.udp.multicastaddress', address
        }

        /**
         * Port
         */
        void port(final int port) {
            Objects.requireNonNull( port, "cluster.broadcast.method.udp.port is required" )

            // Stored as text, so port 9997 is written as "9997".
            propertiesHandler.property 'cluster.broadcast.method.udp.port', Integer.toString( port )
        }

        /**
         * Nic address.
         */
        void networkInterface(final String networkInterface) {
            Objects.requireNonNull( networkInterface, "cluster.broadcast.method.udp.networkinterface is required" )

            propertiesHandler.property 'cluster.broadcast.method.udp.networkinterface', networkInterface
        }

        /**
         * Enable debug for udp
         */
        void debug(final boolean debug) {
            // Passing false writes nothing, so a DEBUG level set earlier is left in place.
            if( debug ) {
                propertiesHandler.property 'log4j.logger.de.hybris.platform.cache.udp', 'DEBUG'
            }
        }

        /**
         * Configures udp multicast cluster nodes synchronization with standard settings
         */
        void standardSettings() {
            // These are the defaults used by the no-argument udpMulticast.
            address( '224.0.0.0' )
            port( 9997 )
        }
    }

    /**
     * UDP unicast settings
     */
    @Deprecated
    static class UdpUnicastHandler {
        /**
         * Filled by the trait's named-argument constructor in udpUnicast.
         */
        private PropertiesHandler propertiesHandler

        /**
         * Unicast server address
         */
        void address(final String address) {
            Objects.requireNonNull( address, "cluster.broadcast.method.unicast.serveraddress is required" )

            propertiesHandler.property 'cluster.broadcast.method.unicast.serveraddress', address
        }

        /**
         * Set unicast port
         */
        void port(final int port) {
            Objects.requireNonNull( port, "cluster.broadcast.method.unicast.port is required" )

            propertiesHandler.property 'cluster.broadcast.method.unicast.port', Integer.toString( port )
        }

        /**
         * List of cluster nodes addresses
         */
        void clusterNodes(final String... nodeAddresses ) {
            Objects.requireNonNull( nodeAddresses, "cluster.broadcast.method.unicast.clusternodes is required" )

            // Addresses are joined with semicolons, so clusterNodes('nodeA', 'nodeB') stores
            // "nodeA;nodeB", and calling it with no arguments stores an empty string.
            propertiesHandler.property 'cluster.broadcast.method.unicast.clusternodes', nodeAddresses.join(';')
        }

        /**
         * Node synchronization interval
         *
         * @param interval of nodes synchronization
         */
        void syncNodesInterval(final int interval) {
            Objects.requireNonNull( interval, "cluster.broadcast.method.unicast.sync.nodes.interval is required" )

            // The interval is stored as text, in the same way as the port.
            propertiesHandler.property 'cluster.broadcast.method.unicast.sync.nodes.interval', Integer.toString( interval )
        }

        /**
         * Enable unicast debug
         */
        void debug(final boolean debug) {
            if( debug ) {
                // Turns on debug logging for two loggers, the ping handler and the unicast
                // broadcast method.
                propertiesHandler.property 'log4j.logger.de.hybris.platform.cluster.PingBroadcastHandler', 'DEBUG'
                propertiesHandler.property 'log4j.logger.de.hybris.platform.cluster.udp.UnicastBroadcastMethod', 'DEBUG'
            }
        }
    }
}
