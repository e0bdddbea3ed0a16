/*
 * An image handler that mixes in the standard property handling and supplies neither a default
 * template directory nor default files to copy.
 */
package de.hybris.installer.platform.containerization.deployment.handler

import groovy.transform.ToString

import java.nio.file.Path

@ToString(includeFields = true)
public class CustomDslImageHandler extends AbstractTemplateBasedImageHandler implements StandardPropertiesHandler {

	@Override
	protected Path getDefaultTemplateDir() {
		return null
	}

	@Override
	protected Path getDefaultFilesToCopy() {
		return null
	}
}
