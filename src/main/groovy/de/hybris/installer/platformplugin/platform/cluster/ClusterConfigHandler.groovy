/*
 * Collects a Gradle project's cluster settings through a fluent builder whose setters store one
 * value each and return the same handler, so calls can chain. Factory methods create the messaging
 * strategy and load balancer objects passed to those setters. Database and media storage setup are
 * kept as unevaluated closures for later use.
 */
package de.hybris.installer.platformplugin.platform.cluster

import de.hybris.installer.platformplugin.platform.HybrisPlatformRole
import de.hybris.installer.platformplugin.platform.cluster.loadbalancer.EmbeddedLoadBalancer
import de.hybris.installer.platformplugin.platform.cluster.messaging.ClusterMessagingStrategy
import de.hybris.installer.platformplugin.platform.cluster.messaging.JGroups
import de.hybris.installer.platformplugin.platform.cluster.messaging.UdpMulticast
import groovy.transform.ToString
import org.gradle.api.Project

@ToString(includeFields = true, includePackage = false)
class ClusterConfigHandler {

    final private Project project

    Integer numberOfInstances
    Integer initialPort
    HybrisPlatformRole role
    Closure databaseConfig
    Closure mediaStorageConfig

    ClusterMessagingStrategy messagingStrategy

    /**
     * Defaults to a balancer whose run and stop do nothing, so callers can start or stop it
     * without a null check when none is chosen.
     */
    LoadBalancer loadBalancer = new NoneLoadBalancer()

    /**
     * No-op implementation, used both as the field default and by withoutLoadBalancer.
     */
    private static class NoneLoadBalancer implements LoadBalancer{
        @Override
        void run(List<LoadBalancer.Node> nodes) {
        }

        @Override
        void stop() {
        }
    }

    ClusterConfigHandler(Project project) {
        this.project = project
    }

    ClusterConfigHandler messagingBasedOn(ClusterMessagingStrategy strategy) {
        this.messagingStrategy = strategy
        return this
    }

    ClusterConfigHandler nodes(int numberOfInstances) {
        this.numberOfInstances = numberOfInstances
        return this
    }

    ClusterConfigHandler role(HybrisPlatformRole role){
        this.role = role
        return this
    }

    /**
     * Only the first port is kept here; how any further ports follow from initialPort is up to the
     * code that reads it.
     */
    ClusterConfigHandler portsStartingFrom(int portsStartingFrom) {
        this.initialPort = portsStartingFrom
        return this
    }

    ClusterConfigHandler loadBalancer(LoadBalancer loadBalancer){
        this.loadBalancer = loadBalancer
        return this
    }

    LoadBalancer withoutLoadBalancer(){
        return new NoneLoadBalancer()
    }

    /**
     * Hands the project to the balancer along with the closure that configures it.
     */
    LoadBalancer embeddedLoadBalancer(Closure closure){
        return new EmbeddedLoadBalancer(project, closure)
    }

    ClusterMessagingStrategy jgroups(){
        return new JGroups()
    }

    ClusterMessagingStrategy jgroups(String ip, int port, String channelName, String configFile){
        return new JGroups(ip, port,channelName, configFile)
    }

    ClusterMessagingStrategy udpMulticast(String networkInterface) {
        return new UdpMulticast(networkInterface)
    }
    ClusterMessagingStrategy udpMulticast(String ip, int port, String networkInterface, boolean debug) {
        return new UdpMulticast(ip, port, networkInterface, debug)
    }




    /**
     * Replaces any earlier media closure with local storage under the JVM temp dir, e.g. tmpdir
     * "/tmp" on Unix gives "/tmp/medias".
     */
    void sysTempMediaStorage(){
        mediaStorageSettings({
            def tempdir = System.getProperty('java.io.tmpdir')
            localStorageStrategy {
                dir "${tempdir}${File.separator}medias"
            }
        })

    }

    /**
     * A later call overwrites the stored closure; it is not run here.
     */
    void mediaStorageSettings(Closure closure){
        mediaStorageConfig = closure
    }

    void dbSetup(Closure closure){
        databaseConfig = closure
    }



}
