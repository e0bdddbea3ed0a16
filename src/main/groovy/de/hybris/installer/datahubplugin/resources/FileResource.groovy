/*
 * Copies an existing file's bytes into a directory under a classpath name, which defaults to the
 * source file's own name.
 */
package de.hybris.installer.datahubplugin.resources

class FileResource extends ClassPathResource {

	final File resourceFile

	FileResource(File file) {
		this(file.getName(), file)
	}

	FileResource(String resourcePath, File file) {
		super(resourcePath)
		resourceFile = file
	}

	FileResource(String resourcePath, String file) {
		this(resourcePath, new File(file))
	}

	@Override
	void saveIn(File path) {
		File dest = new File(path, classpathName)
		dest << resourceFile.bytes
	}
}
