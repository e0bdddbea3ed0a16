/*
 * Writes held content, empty by default, to the file named by classpathName, appending if that
 * file already exists.
 */
package de.hybris.installer.datahubplugin.resources

class FileContentResource extends ClassPathResource {

	def content

	FileContentResource(String name) {
		this(name, '')
	}

	FileContentResource(String name, def content) {
		super(name)
		this.content = content
	}

	@Override
	void saveIn(File path) {
		File dest = new File(path, classpathName)
		dest << content
	}
}
