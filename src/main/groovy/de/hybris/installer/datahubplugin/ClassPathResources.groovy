/*
 * Collects resources to be written into a resources directory, keyed by classpath name, so a later
 * registration under the same name replaces the earlier one. All the resource overloads funnel
 * into the ClassPathResource variant, which does the map put. Property files are the exception:
 * they merge into an existing PropertiesResource of that name instead of replacing it. Nothing is
 * written until setup is called, so every registration must happen before it.
 */
package de.hybris.installer.datahubplugin

import de.hybris.installer.datahubplugin.resources.ClassPathResource
import de.hybris.installer.datahubplugin.resources.FileContentResource
import de.hybris.installer.datahubplugin.resources.FileResource
import de.hybris.installer.datahubplugin.resources.PropertiesResource
import de.hybris.installer.platformplugin.platform.PropertiesHandler

/**
 * Classpath resources, keyed by their classpath name.
 */
class ClassPathResources {

	final Map<String, ClassPathResource> resources = new HashMap()

	/**
	 * Generates property file with absolute content.
	 * @param name file name
	 * @param c content (Closure delegating to a PropertiesHandler)
	 */
	def propertyFile(String name, Closure<?> c) {
		// The closure runs right away and its result is merged like any other Properties, so
		// closure and Properties calls for one file can be mixed.
		propertyFile(name, toProperties(c))
	}

	private static Properties toProperties(Closure<?> c) {
		def propertiesHandler = new PropertiesHandler('.')
		// With the handler as delegate, unqualified calls and assignments inside the closure reach
		// the PropertiesHandler, whose props become the result.
		c.delegate = propertiesHandler
		c()
		propertiesHandler.props
	}

	def findResource(String fileName) {
		resources.get(fileName)
	}

	/**
	 * Generates property file with absolute content.
	 * @param name file name
	 * @param props properties
	 */
	def propertyFile(String name, Properties props) {
		PropertiesResource source = new PropertiesResource(name)
		// Looking up by the new resource's classpath name makes repeated calls for one file
		// accumulate keys. Later values for the same key win through setAll.
		PropertiesResource currentResource = resources.get(source.classpathName)
		if (!currentResource) {
			resource(source)
			currentResource = source
		}

		currentResource.setAll(props)
	}

	/**
	 * Schedules to copy the resource to resource dir
	 * @param path string to the resource source inside project
	 */
	def resource(String path) {
		resource(new File(path))
	}

	/***
	 * Schedules to copy the resource to resource dir
	 * @param src Source File
	 */
	def resource(File src) {
		resource(new FileResource(src))
	}

	/**
	 * Schedules to copy the resource under the given name.
	 * @param name name of the resource
	 * @param src Source File
	 */
	def resource(String name, File src) {
		resource(new FileResource(name, src))
	}

	/**
	 * Schedules to copy the resource under the given name.
	 * @param plugin map containing a path or string content
	 * @param name name of the resource
	 */
	def resource(Map plugin, String name) {
		// If the map has both path and content, both resources are registered. When they share a
		// classpath name, the content one is put last and replaces the file one.
		if (plugin.path)
			resource(new FileResource(name, plugin.path))
		if (plugin.content)
			resource(new FileContentResource(name, plugin.content))
	}

	/***
	 * Schedules to copy the resource to resource dir
	 * @param resource to be added
	 */
	def resource(ClassPathResource resource) {
		// Any earlier resource with the same classpath name is silently replaced.
		resources.put(resource.classpathName, resource)
	}

	/**
	 * @param name file name in the dir
	 * @return true if contains resource of given name
	 */
	boolean contains(String name) {
		resources.containsKey(name)
	}

	def setup(File resourcesDir) {
		// HashMap values have no defined order, so resources are saved in an unspecified order.
		resources.values().forEach{ it.saveIn(resourcesDir)}
	}
}
