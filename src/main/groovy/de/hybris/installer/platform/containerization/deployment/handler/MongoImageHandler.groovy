/*
 * Configures the MongoDB image with templates from the platform's normalized
 * bootstrap/resources/containerization/mongodb folder, and supplies no default files to copy.
 */
package de.hybris.installer.platform.containerization.deployment.handler

import java.nio.file.Path
import java.nio.file.Paths

public class MongoImageHandler extends AbstractTemplateBasedImageHandler {

	@Override
	protected Path getDefaultTemplateDir() {
		return Paths.get(getProject().platformHome as String, "bootstrap", "resources", "containerization", "mongodb").normalize()
	}

	@Override
	protected Path getDefaultFilesToCopy() {
		return null
	}
}
