/*
 * Builds the directory structure for a platform container image from a DSL-style configuration.
 * Closures and setter-like methods collect a base platform, Tomcat settings, template properties
 * and named aspects, and createImageStructure then does the work. It first stores each aspect and
 * the template properties under deploymentTmpDir/platform. Unless in dry-run mode, it then makes
 * sure the platform is set up and built and writes production artifacts into a plugin temp
 * directory. Last, it runs the Ant target createPlatformImageStructure with -D arguments pointing
 * at those outputs.
 */
package de.hybris.installer.platform.containerization.deployment.handler

import de.hybris.installer.platform.containerization.util.ContainerizationPluginUtils
import de.hybris.installer.platformplugin.platform.HybrisPlatform
import de.hybris.installer.platformplugin.platform.PropertiesHandler

import groovy.transform.ToString

import java.nio.file.Path
import java.nio.file.Paths

import org.apache.commons.lang.StringUtils

@ToString(includeFields = true)
public class PlatformImageHandler extends AbstractImageHandler {
	public static final String ASPECTS_DIRS_FILE = "aspectsPaths.properties"
	public static final String TEMPLATES_PROPS_FILE = "templates.properties"

	/**
	 * These names are rejected by aspect(...); "admin" can only be added through adminAspect.
	 */
	static final List<String> RESERVED_ASPECT_NAMES = ["admin", "default"]

	HybrisPlatform platform
	String tomcatDistrDir
	String customTomcatFilesDir
	String serverXmlTemplate
	String loggingPropertiesTemplate
	PropertiesHandler pathsProperties = new PropertiesHandler()
	PropertiesHandler templatesProperties = new PropertiesHandler()

	List<AspectHandler> aspects = new ArrayList<>()

	/**
	 * DELEGATE_ONLY resolves every call in the closure against templatesProperties alone, so a
	 * name it lacks fails instead of falling through to this handler.
	 */
	public void templatesProperties(@DelegatesTo(PropertiesHandler) Closure closure) {
		closure.delegate = templatesProperties
		closure.resolveStrategy = Closure.DELEGATE_ONLY
		closure.call()
	}

	public void tomcatDistribution(String tomcatDistrDir) {
		this.tomcatDistrDir = tomcatDistrDir
	}

	public void customTomcatFiles(String customTomcatFilesDir) {
		this.customTomcatFilesDir = customTomcatFilesDir
	}

	public void serverXmlTemplate(String pathToTemplate) {
		this.serverXmlTemplate = pathToTemplate
	}

	public void loggingPropertiesTemplate(String loggingPropertiesTemplate) {
		this.loggingPropertiesTemplate = loggingPropertiesTemplate
	}

	public void basedOn(HybrisPlatform platform) {
		this.platform = platform
	}

	public void aspect(String name, @DelegatesTo(AspectHandler) Closure closure) {
		// The handler is added to aspects before the closure runs, so the aspect stays registered
		// even if the closure throws partway.
		def handler = new AspectHandler(project: project, name: requireValidAspectName(name))
		aspects.add(handler)
		closure.delegate = handler
		closure.resolveStrategy = Closure.DELEGATE_ONLY
		closure.call()
	}

	public void aspect(String name) {
		def handler = new AspectHandler(project: project, name: requireValidAspectName(name))
		aspects.add(handler)
	}

	private String requireValidAspectName(String name) {
		if (RESERVED_ASPECT_NAMES.contains(name)) {
			throw new IllegalArgumentException("Illegal Aspect name '$name'. Reserved names are ${RESERVED_ASPECT_NAMES.join (', ')}")
		}
		return name
	}

	/**
	 * This skips requireValidAspectName, and each call adds another "admin" handler to the list.
	 */
	public void adminAspect(Closure closure) {
		def handler = createAdminAspect()
		handler.properties(closure)
	}

	public void adminAspect() {
		createAdminAspect()
	}

	private AspectHandler createAdminAspect() {
		def handler = new AspectHandler(project: project, name: "admin")
		aspects.add(handler)
		return handler
	}

	@Override
	public void createImageStructure() {
		if (null == platform) {
			throw new IllegalStateException("Cannot create container without valid base platform")
		}
		// This runs before the dry-run check, so configuration files are written even when the
		// image build is skipped.
		def platformConfigDir = tryStoreConfiguration()
		if (ContainerizationPluginUtils.isDryRun(project)) {
			println "DryRun mode is ON, skipping executing platform Image structure for '$name'"
			return
		}
		createPlatformProductionStructure()
		buildImageStructure(platformConfigDir)
	}

	private Optional<Path> tryStoreConfiguration() {
		if (aspects.isEmpty() && !templatesProperties.hasProperties()) {
			return Optional.empty()
		}
		// With deploymentTmpDir "/tmp/deploy", files go to "/tmp/deploy/platform"; each aspect's
		// stored path is recorded under its name in aspectsPaths.properties.
		def platformConfigDir = Paths.get(project.deploymentTmpDir as String, "platform")
		platformConfigDir.toFile().mkdirs()
		aspects.each { aspect ->
			pathsProperties.property(aspect.name, aspect.store(platformConfigDir).toString())
		}
		pathsProperties.store(platformConfigDir.toString(), ASPECTS_DIRS_FILE)
		templatesProperties.store(platformConfigDir.toString(), TEMPLATES_PROPS_FILE)

		return Optional.of(platformConfigDir)
	}


	private void createPlatformProductionStructure() {
		// Setup and build run only when not already done, so repeated runs reuse earlier work.
		if(!platform.isSetupDone()){
			platform.setup()
		}
		if(!platform.isBuildDone()){
			platform.build()
		}

		// The artifacts are written unzipped to getProductionOutputDir(), the same directory
		// buildImageStructure later passes as productionPackagesDir.
		def antArgs = "-Dproduction.include.tomcat=true -Dproduction.legacy.mode=false -Dtomcat.legacy.deployment=false -Dproduction.create.zip=false -Dproduction.output.path=${getProductionOutputDir()}"
		platform.createProductionArtifacts(antArgs)
	}

	private void buildImageStructure(Optional<Path> configDir) {
		def antArgs = "-DplatformImageDir=${getOutputImagesDir()} -DproductionPackagesDir=${getProductionOutputDir()}"

		// The aspects file argument is added only when at least one aspect exists.
		if (configDir.isPresent() && !aspects.isEmpty()) {
			def aspectsFilePath = Paths.get(configDir.get().toString(), ASPECTS_DIRS_FILE)
			antArgs += " -DplatformImageAspects=$aspectsFilePath"
		}
		if (StringUtils.isNotEmpty(tomcatDistrDir)) {
			antArgs += " -DexternalTomcatDir=$tomcatDistrDir"
		}
		if (StringUtils.isNotEmpty(serverXmlTemplate)) {
			antArgs += " -DserverXmlTemplate=$serverXmlTemplate"
		}
		if (StringUtils.isNotEmpty(customTomcatFilesDir)) {
			antArgs += " -DcustomTomcatFiles=$customTomcatFilesDir"
		}
		if (StringUtils.isNotEmpty(loggingPropertiesTemplate)) {
			antArgs += " -DloggingPropertiesTemplate=$loggingPropertiesTemplate"
		}
		if (templatesProperties.hasProperties()) {
			// This points at the file that tryStoreConfiguration wrote into the same configuration
			// directory.
			def templatesPropsFile = Paths.get(configDir.get().toString(), TEMPLATES_PROPS_FILE).toString()
			antArgs += " -DtemplatesProperties=$templatesPropsFile"
		}

		// Groovy truth sends antOpts only when it is neither null nor empty.
		if (antOpts) {
			getAntExecutor().execute("createPlatformImageStructure " + antArgs, antOpts)
		} else {
			getAntExecutor().execute("createPlatformImageStructure " + antArgs)
		}
	}

	/**
	 * For example, containerizationPluginTmpDir "/tmp/plugin" and output dir name "img" give
	 * "/tmp/plugin/img".
	 */
	private String getProductionOutputDir() {
		return Paths.get(project.containerizationPluginTmpDir as String, getOutputDirName()).toString()
	}
}
