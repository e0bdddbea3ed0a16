/*
 * Configures the HSQL database image, taking templates from the platform's
 * bootstrap/resources/containerization/database folder and, by default, the single hsqldb driver
 * jar from the platform's lib/dbdriver folder.
 */
package de.hybris.installer.platform.containerization.deployment.handler

import groovy.transform.ToString

import java.nio.file.Path
import java.nio.file.Paths

@ToString(includeFields = true)
public class HsqlImageHandler extends AbstractTemplateBasedImageHandler {

	FileNameFinder fileNameFinder

	/**
	 * Lets a caller name the driver jar directly by storing the given path string in filesToCopy.
	 */
	void hsqlJarPath(final String jarPath) {
		filesToCopy = jarPath
	}

	@Override
	protected Path getDefaultTemplateDir() {
		return Paths.get(getProject().platformHome as String, "bootstrap", "resources", "containerization", "database").normalize()
	}

	@Override
	protected Path getDefaultFilesToCopy() {
		def dbDriversDir = Paths.get(getProject().platformHome as String, "lib", "dbdriver").toFile()

		def drivers = fileNameFinder.getFileNames(dbDriversDir.toString(), "hsqldb*")
		// Exactly one match is accepted; zero or several hsqldb matches throw
		// IllegalStateException instead of picking one.
		if (drivers.size() == 1) {
			return Paths.get(drivers.get(0))
		} else if (drivers.size() > 1) {
			throw new IllegalStateException("More than one dbdriver matching hsqldb: ${drivers}")
		} else {
			throw new IllegalStateException("Cannot find default hsqldb driver in a platfrom lib/dbdriver direcory")
		}
	}
}
