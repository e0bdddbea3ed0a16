/*
 * Base for resources written into a directory under their classpath name; equality and hashing
 * depend only on the concrete class and that name.
 */
package de.hybris.installer.datahubplugin.resources

abstract class ClassPathResource {

	final String classpathName

	ClassPathResource(String name) {
		classpathName = name
	}

	abstract void saveIn(File dir)

	@Override
	boolean equals(def o) {
		null != o && getClass() == o.class && classpathName == o.classpathName
	}

	@Override
	int hashCode() {
		classpathName.hashCode()
	}
}
