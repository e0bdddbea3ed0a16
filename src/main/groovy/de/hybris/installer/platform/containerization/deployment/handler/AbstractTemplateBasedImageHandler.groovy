/*
 * Builds an image's directory structure from a template by running the Ant target
 * 'copyFromTemplate'. createImageStructure writes the handler's properties into a per-image
 * subdirectory of the deployment temp dir. It then passes the output dir, the template dir, an
 * optional file list and that properties file to the target as -D arguments. Values that are set
 * explicitly win; otherwise subclasses supply default paths, which count only if they exist.
 */
package de.hybris.installer.platform.containerization.deployment.handler

import de.hybris.installer.platform.containerization.util.ContainerizationPluginUtils
import groovy.transform.ToString
import java.nio.file.Path
import org.apache.commons.lang.StringUtils

@ToString(includeFields = true)
abstract class AbstractTemplateBasedImageHandler extends AbstractImageHandler implements StandardPropertiesHandler {

	/**
	 * Set through templateDir(); when empty, the subclass default path is used instead.
	 */
	protected String imageTemplateDir
	protected String filesToCopy

	void templateDir(final String templateDir){
		this.imageTemplateDir = templateDir
	}

	@Override
	void createImageStructure() {
		final configDir = ContainerizationPluginUtils.createSubDir(project.deploymentTmpDir as String, getOutputDirName())
		// The properties file is written before the dry-run check, so it is produced even when the
		// Ant call is skipped.
		propertiesHandler.store(configDir.toString(), "${getOutputDirName()}.properties")
		buildImageStructure("${configDir}/${getOutputDirName()}.properties")
	}

	private void buildImageStructure(final String propertiesFile){
		if(ContainerizationPluginUtils.isDryRun(project)){
			println "DryRun mode is ON, skipping executing structure for '$name'"
			return
		}
		getAntExecutor().execute('copyFromTemplate' + getAntArgs(propertiesFile))
	}

	private Object getAntArgs(final String propertiesFile) {
		// The leading space keeps the target name and the first argument as separate tokens.
		def args = " -DoutputDir=${getOutputImagesDir()} " +
				"-DtemplateDir=${getImageTemplateDirOrDefault()}"

		def filesToCopy = getFilesToCopyOrDefault()

		if (StringUtils.isNotEmpty(filesToCopy)) {
			args += " -DfilesToCopy=$filesToCopy"
		}
		if (propertiesHandler.hasProperties()) {
			args += " -Dproperties=${propertiesFile}"
		}
		return args
	}

	private String getImageTemplateDirOrDefault() {
		final res = getValueOrDefault(imageTemplateDir, { getDefaultTemplateDir() })
		// An unset template dir whose default path is missing aborts the build, whereas an empty
		// filesToCopy only logs and omits its argument.
		if(StringUtils.isEmpty(res)){
			throw new IllegalStateException("Template dir not found for image '$name'")
		}
		return res
	}

	private String getFilesToCopyOrDefault() {
		final String res = getValueOrDefault(filesToCopy, { getDefaultFilesToCopy() })
		if(StringUtils.isEmpty(res)){
			println "filesToCopy is EMPTY. Copying skipped."
		}
		return res
	}

	// Uses the default path from the closure when no value is set; empty if that path does not exist
	private static String getValueOrDefault(final String value, final Closure<Path> cls){
		if (StringUtils.isEmpty(value)) {
			final path = cls.call()
			return (path == null || !path.toFile().exists()) ? StringUtils.EMPTY : path.toString()
		}
		return value
	}

	protected abstract Path getDefaultTemplateDir()
	protected abstract Path getDefaultFilesToCopy()
}
