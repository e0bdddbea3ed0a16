/*
 * Builds a local multi-node cluster from a configuration closure. The closure fills a handler
 * whose role gets database and media settings. One role instance is then made per configured node,
 * each with its own port block and cluster id. Callers chain setup, initialize and the start or
 * stop calls, which return the builder. Starting launches nodes in the background and gives their
 * http ports to the handler's load balancer.
 */
package de.hybris.installer.platformplugin.platform.cluster

import de.hybris.installer.platformplugin.platform.HybrisPlatformRole
import groovy.transform.ToString
import org.gradle.api.Project

@ToString(includeFields = true, includePackage = false, excludes = "clusterConfigHandler")
public class ClusterBuilder
{
	/**
	 * Handler of configuration closure
	 */
	private ClusterConfigHandler clusterConfigHandler

	private List<HybrisPlatformRole.RoleInstance> instances = []

	ClusterBuilder(Project project, Closure closure)
	{
		clusterConfigHandler = new ClusterConfigHandler(project)
		// Calls inside the closure resolve on the handler, so its role and configs are filled
		// before setUpRole reads them.
		closure.delegate = clusterConfigHandler
		closure.call()

		setUpRole()

		createRoleInstances()
	}

	private void setUpRole() {
		clusterConfigHandler.role.dbSetup(clusterConfigHandler.databaseConfig)
		clusterConfigHandler.role.mediaStorageSettings(clusterConfigHandler.mediaStorageConfig)
	}

	private List<HybrisPlatformRole.RoleInstance> createRoleInstances()
	{
		Integer instanceIdx = 0
		// With initialPort 9001 and three instances, the blocks start at 9001, 9006 and 9011.
		Integer port = clusterConfigHandler.initialPort
		(1..clusterConfigHandler.numberOfInstances).each {
			HybrisPlatformRole.RoleInstance instance = clusterConfigHandler.role.createInstance {
				standardPortsFrom port

				clusterSettings {
					// Ids run 0 to n-1 while maxId is n.
					id  "${instanceIdx++}"
					maxId "${clusterConfigHandler.numberOfInstances}"
				}

				// each instance gets its own block of 5 ports
				port += 5
			}
			// If the closure ran during createInstance, instanceIdx has already been incremented
			// here, so the strategy gets id plus one.
			clusterConfigHandler.messagingStrategy.configure(instance, instanceIdx)

			instances.add instance
		}
	}

	ClusterBuilder setup()
	{
		clusterConfigHandler.role.setup()
		clusterConfigHandler.role.build()

		instances.each { it.setup() }
		this
	}


	ClusterBuilder initialize()
	{
		clusterConfigHandler.role.initialize()
		this
	}

	ClusterBuilder startAllNodes()
	{
		startNodesInternal instances
	}

	ClusterBuilder stopAllNodes()
	{
		stopNodesInternal instances
	}

	ClusterBuilder startNodes(IntRange range)
	{
		// Groovy range indexing is zero-based and inclusive, so 0..1 picks the first two
		// instances.
		startNodesInternal instances[range]
	}

	ClusterBuilder stopNodes(IntRange range)
	{
		stopNodesInternal instances[range]
		this
	}

	private ClusterBuilder startNodesInternal(nodes)
	{
		// load balancer entries pointing at the http port of each node
        def loadBalancerNodes = nodes.collect { new LoadBalancer.Node(
                uri: URI.create("http://localhost:${it.httpPort}"),
                id: "node_${it.instanceName}",
                ip: "localhost",
                port: it.httpPort
        )}

        // now starts nodes and hands them to the load balancer so it can balance between them
        nodes.each { it.startInBackground() }
		clusterConfigHandler.loadBalancer.run loadBalancerNodes

		this
	}

	private ClusterBuilder stopNodesInternal(nodes)
	{
		// The whole load balancer is stopped, even when only a range of nodes is stopped.
		clusterConfigHandler.loadBalancer.stop()
		nodes.each { it.stopInBackground() }
		this
	}
}
