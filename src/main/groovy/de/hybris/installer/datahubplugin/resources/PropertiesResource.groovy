/*
 * Holds key-value settings and stores them as a properties file, named 'default.properties' unless
 * another name is given.
 */
package de.hybris.installer.datahubplugin.resources

class PropertiesResource extends ClassPathResource {

	final Properties properties = new Properties()

	PropertiesResource() {
		this('default.properties')
	}

	PropertiesResource(String name) {
		super(applyPropertiesExtensionIfNeeded(name))
	}

	def property(String name, String value) {
		properties.setProperty(name, value)
	}

	def setAll(Properties props) {
		properties.putAll(props.entrySet())
		this
	}

	def property(String name) {
		properties.getProperty(name)
	}

	boolean contains(String name) {
		properties.containsKey(name)
	}

	private static String applyPropertiesExtensionIfNeeded(String name) {
		// Any dot counts as an extension: 'hub' becomes 'hub.properties', while 'hub.cfg' stays
		// unchanged.
		name.contains('.') ? name : name + '.properties'
	}

	@Override
	void saveIn(File path) {
		File outFile = new File(path, classpathName)
		def out = new FileOutputStream(outFile)
		// store writes this header as a comment line, followed by a timestamp line, before the
		// entries.
		out.withStream { properties.store it, 'created from the recipe' }
	}
}
