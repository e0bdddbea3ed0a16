/*
 * Collects web application files under target names, then copies each one into an instance's
 * webapps folder under that name.
 */
package de.hybris.installer.platformplugin.tomcat

import groovy.transform.ToString

@ToString(includeFields = true)
class WebApplicationsHandler {

	private Map<String, File> map = new HashMap<String, File>()

	def webApp(final String targetName, final File file){
		// A repeated target name replaces the earlier file, and put returns that replaced file, or
		// null if the name is new.
		return map.put(targetName, file)
	}

	def deployTo(final HybrisTomcat hybrisTomcat, String instanceBaseDir){
		for (Map.Entry entry in map.entrySet()){
			final String targetName = entry.getKey()
			final File file = entry.value

			// Copy each web application into the instance's webapps folder under its target name
			hybrisTomcat.getProject().copy {
				from file.absolutePath
				into instanceBaseDir + '/webapps'
				rename { String fileName ->
					targetName
				}
			}
		}

	}

}
