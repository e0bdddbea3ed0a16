/*
 * Gradle plugin that gives a project a datahub method and every Deployment a dataHubImage method.
 * Before adding each method it applies the plugin that provides what that method needs: the
 * platform plugin for the tomcat property, and the containerization plugin for deployment.
 */
package de.hybris.installer.datahubplugin

import de.hybris.installer.datahubplugin.deployment.DataHubImageHandler
import de.hybris.installer.platform.containerization.PlatformContainerizationPlugin
import de.hybris.installer.platform.containerization.deployment.Deployment
import de.hybris.installer.platformplugin.PlatformPlugin
import de.hybris.installer.platformplugin.tomcat.HybrisTomcat
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Enable datahub extension into the build
 */
class DataHubPlugin implements Plugin<Project> {

	void apply(Project p) {
		addDatahubMethodTo(p)
		addDataHubImageMethodToDeployment(p)
	}

	private void addDatahubMethodTo(Project p) {
		if (!p.hasProperty('tomcat'))
			createPlatformPlugin().apply p
		HybrisTomcat tomcat = p.ext.tomcat

		// The tomcat is captured once at apply time. The one-argument form only builds a DataHub,
		// while the closure form also runs setup with the closure.
		p.metaClass.datahub = { String name -> new DataHub(tomcat, name) }
		p.metaClass.datahub = { String name, Closure c -> datahub(tomcat, name, c) }
	}

	/**
	 * Protected factories let subclasses substitute the plugins applied here.
	 */
	protected PlatformPlugin createPlatformPlugin() {
		new PlatformPlugin()
	}

	private datahub(HybrisTomcat tCat, String n, Closure c) {
		def h = new DataHub(tCat, n)
		h.setup(c)
	}

	private void addDataHubImageMethodToDeployment(Project p) {
		if(!p.metaClass.hasProperty('deployment')) {

			createContainerizationPlugin().apply p
		}

		// This changes the Deployment metaClass, so it affects all Deployment instances. Inside
		// it, getOutputDir and registerImageHandler resolve against the Deployment being called.
		// The DataHub uses its own HybrisTomcat built from '.' arguments, not the project's
		// tomcat, and the handler is registered before the closure configures it.
		Deployment.metaClass.dataHubImage = { String name, Closure closure ->
			def dh = new DataHub(new HybrisTomcat('.','.','.',p),name)
			def handler = new DataHubImageHandler(name: name, project: p, dataHubConfig: dh,deploymentOutputDir: getOutputDir())
			registerImageHandler(handler)
			closure.delegate= handler
			closure()
		}
	}

	protected PlatformContainerizationPlugin createContainerizationPlugin() {
		new PlatformContainerizationPlugin()
	}
}
