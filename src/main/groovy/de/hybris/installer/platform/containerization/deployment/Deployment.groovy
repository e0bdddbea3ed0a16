/*
 * Deployment is a Gradle DSL object that collects named image handlers and then drives them to
 * build Docker images. Each image declaration (platformImage, hsqlImage, solrImage, mongoImage, or
 * any unknown method name via methodMissing) creates a handler. That handler gets the project,
 * this deployment's output directory and the current antOpts. It is registered by name and
 * configured through its optional closure. createImagesStructure prepares the directories, has
 * every handler write its structure and emits a shell build script. buildImages, pushImages and
 * removeImages reuse one lazily created Docker client and the naming closure.
 */
package de.hybris.installer.platform.containerization.deployment

import com.spotify.docker.client.DefaultDockerClient
import com.spotify.docker.client.DockerClient
import com.spotify.docker.client.auth.ConfigFileRegistryAuthSupplier
import com.spotify.docker.client.exceptions.ImageNotFoundException

import de.hybris.installer.platform.containerization.deployment.docker.LoggingProgressHandler
import de.hybris.installer.platform.containerization.deployment.handler.AbstractImageHandler
import de.hybris.installer.platform.containerization.deployment.handler.CustomDslImageHandler
import de.hybris.installer.platform.containerization.deployment.handler.HsqlImageHandler
import de.hybris.installer.platform.containerization.deployment.handler.MongoImageHandler
import de.hybris.installer.platform.containerization.deployment.handler.PlatformImageHandler
import de.hybris.installer.platform.containerization.deployment.handler.SolrImageHandler
import de.hybris.installer.platform.containerization.util.ContainerizationPluginUtils
import de.hybris.installer.platformplugin.HybrisAntExecutor

import groovy.transform.ToString

import java.nio.file.Path
import java.nio.file.Paths

import org.apache.commons.lang.StringUtils
import org.gradle.api.Project
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Defines a physical set of resources that form together a (distributed) system.
 */
@ToString(includeFields = true)
class Deployment {
    static Logger logger = LoggerFactory.getLogger(Deployment.class.getName())

    Project project
    String name
    DockerClient dockerClient
    String antOpts
    /**
     * The LinkedHashMap keeps declaration order, which fixes the order of structure creation,
     * script lines and the build, push and remove loops.
     */
    Map<String, AbstractImageHandler> imageHandlers = new LinkedHashMap<>()
    /**
     * By default the full image name is the converted deployment name, an underscore, then the
     * image name; getFullImageName has already converted the image name.
     */
    Closure imageNamingScheme = { String imageName ->
        ContainerizationPluginUtils.camelToUnderscore(name) + '_' + imageName
    }

    /**
     * Handlers copy antOpts when they are constructed, so this must be called before the image
     * declarations it should affect.
     */
    void antOpts(String options){
        antOpts = options
    }

    void platformImage(String name, @DelegatesTo(PlatformImageHandler) Closure closure) {
        // The handler is registered before the closure runs, so a duplicate name fails before any
        // configuration happens.
        registerImageHandler(closure, new PlatformImageHandler(project: project, name: name, deploymentOutputDir: getOutputDir(), antOpts: antOpts))
    }

    void hsqlImage(String name) {
        registerImageHandler(new HsqlImageHandler(project: project, name: name, fileNameFinder: new FileNameFinder(), deploymentOutputDir: getOutputDir(), antOpts: antOpts))
    }

    void hsqlImage(String name, @DelegatesTo(HsqlImageHandler) Closure closure) {
        registerImageHandler(closure, new HsqlImageHandler(project: project, name: name, fileNameFinder: new FileNameFinder(), deploymentOutputDir: getOutputDir(), antOpts: antOpts))
    }

    //Solr
    void solrImage(String name) {
        registerImageHandler(new SolrImageHandler(project: project, name: name, deploymentOutputDir: getOutputDir(), antOpts: antOpts))
    }

    void solrImage(String name, @DelegatesTo(SolrImageHandler) Closure closure) {
        registerImageHandler(closure, new SolrImageHandler(project: project, name: name, deploymentOutputDir: getOutputDir(), antOpts: antOpts))
    }

    //Mongo
    void mongoImage(String name) {
        registerImageHandler(new MongoImageHandler(project: project, name: name, deploymentOutputDir: getOutputDir(), antOpts: antOpts))
    }

    void mongoImage(String name, @DelegatesTo(MongoImageHandler) Closure closure) {
        registerImageHandler(closure, new MongoImageHandler(project: project, name: name, deploymentOutputDir: getOutputDir(), antOpts: antOpts))
    }

    void dockerClient(DockerClient dockerClient) {
        this.dockerClient = dockerClient
    }

    /**
     * This resolves to outputImagesDir/<deployment name> and is coerced from Path to String. The
     * name must therefore be set before images are declared, because handlers capture the value at
     * creation.
     */
    String getOutputDir() {
        Paths.get(project.outputImagesDir as String, name)
    }

    /**
     * Any unknown DSL call becomes a custom image named after the method. Its first argument must
     * be a String or GString naming an existing template directory. An optional second argument
     * must be a configuring closure.
     */
    def methodMissing(String name, args) {
        if(!isMethodWithTwoParams(args) && !isMethodWithOneParam(args))
            throw new IllegalArgumentException("Wrong usage of Deployment DSL [method name: $name, args: $args")

        // The path is checked before the handler is created, so a bad path leaves nothing
        // registered.
        String imageTemplateDir = requirePathToDir(args[0] as String)

        CustomDslImageHandler handler = new CustomDslImageHandler(project: project, name: name, deploymentOutputDir: getOutputDir(),
                antOpts: antOpts, imageTemplateDir: imageTemplateDir)

        if(isMethodWithOneParam(args))
            return registerImageHandler(handler)

        Closure closure = args[1]
        return registerImageHandler(closure, handler)
    }

    /**
     * A missing path raises IllegalArgumentException and an existing plain file raises
     * IllegalStateException; otherwise the path is returned unchanged. A relative path is resolved
     * by File against the working directory.
     */
    private String requirePathToDir(String path){
        def file = new File(path)
        if(!file.exists())
            throw new IllegalArgumentException("$path: no such directory")
        if(file.isFile())
            throw new IllegalStateException("$path: is not a directory")

        path
    }

    private boolean isMethodWithTwoParams(args) {
        args.size() == 2 && (args[0] instanceof String || args[0] instanceof GString) && args[1] instanceof Closure
    }

    private boolean isMethodWithOneParam(args) {
        args.size() == 1 && (args[0] instanceof String || args[0] instanceof GString)
    }

    protected void registerImageHandler(AbstractImageHandler handler) {
        // Names are unique per deployment, across built-in and custom image declarations alike.
        if (imageHandlers.containsKey(handler.name))
            throw new IllegalStateException("Image handler named '$handler.name' is already defined in this deployment")

        imageHandlers.put(handler.name, handler)
    }

    protected void registerImageHandler(Closure closure, AbstractImageHandler handler) {
        registerImageHandler(handler)
        closure.delegate = handler
        // DELEGATE_ONLY stops names inside the closure from falling back to this Deployment or the
        // build script. Unknown names therefore fail instead of silently declaring a custom image
        // through methodMissing.
        closure.resolveStrategy = Closure.DELEGATE_ONLY
        closure.call()
    }

    /**
     * The steps run in a fixed order. The name is validated and the platform config is created.
     * The tmp and output subdirectories are wiped and recreated, and the tmp path is exposed as
     * project.ext.deploymentTmpDir. Only then are the handler structures and the build script
     * written.
     */
    void createImagesStructure() {
        validate()
        createConfigDirIfNotExist()

        ContainerizationPluginUtils.deleteDir(project.containerizationPluginTmpDir as String, name)
        def tmpDir = ContainerizationPluginUtils.createSubDir(project.containerizationPluginTmpDir as String, name)
        project.ext.deploymentTmpDir = tmpDir.toString()

        ContainerizationPluginUtils.deleteDir(project.outputImagesDir as String, name)
        ContainerizationPluginUtils.createSubDir(project.outputImagesDir as String, name)

        imageHandlers.each { key, handler ->
            handler.createImageStructure()
        }

        writeDockerBuildScript()
        logSummary()
    }

    private void createConfigDirIfNotExist() {
        // This runs the platform's createConfig ant target with the develop template.
        getAntExecutor().execute("createConfig -Dinput.template=develop")
    }

    private HybrisAntExecutor getAntExecutor() {
        if(antOpts)
            return new HybrisAntExecutor(project.platformHome as String, antOpts)

        return new HybrisAntExecutor(project.platformHome as String)
    }

    private void writeDockerBuildScript() {
        // set -e makes the script stop at the first failing docker build.
        def script = '#!/bin/sh\nset -e\n'

        imageHandlers.each { key, handler ->
            String fullImageName = getFullImageName(handler.name)
            // The build context is relative (./outputDirName), so the script must run from the
            // deployment output directory.
            script += "docker build -t $fullImageName ./$handler.outputDirName\n"
        }

        Path filePath = Paths.get(getOutputDir(), "build-images.sh")
        ContainerizationPluginUtils.writeToFile(filePath, script)
        // With ownerOnly true, only the file owner gets the execute permission.
        filePath.toFile().setExecutable(true, true)
    }


    /**
     * The client is created once on first use unless one was injected through the DSL, and it is
     * then shared by build, push and remove.
     */
    protected DockerClient getDockerClient() {
        if(dockerClient == null)
            dockerClient = getDefaultDockerClient()

        return dockerClient
    }

    private DockerClient getDefaultDockerClient() {
        // The client reads its connection settings from the environment and its registry
        // credentials from the Docker config file.
        DefaultDockerClient.fromEnv()
                .registryAuthSupplier(new ConfigFileRegistryAuthSupplier())
                .build()
    }

    void buildImages() {
        imageHandlers.each { key, handler ->
            String fullImageName = getFullImageName(handler.name)
            Path path = Paths.get(getOutputDir(), handler.outputDirName)

            logger.info("Building image $fullImageName in directory " + path.toString())
            getDockerClient().build(path, fullImageName, new LoggingProgressHandler(logger))
        }
    }

    void pushImages() {
        imageHandlers.each { key, handler ->
            String fullImageName = getFullImageName(handler.name)

            logger.info("Pushing image $fullImageName")
            getDockerClient().push(fullImageName, new LoggingProgressHandler(logger))
        }
    }

    void removeImages() {
        imageHandlers.each { key, handler ->
            String fullImageName = getFullImageName(handler.name)

            logger.info("Removing image $fullImageName")
            try {
                // The arguments mean force removal and allow pruning of parent images.
                getDockerClient().removeImage(fullImageName, true, false)
            }
            catch (ImageNotFoundException e) {
                logger.warn("Image $fullImageName doesn't exist!")
            }
        }
    }

    void listImages() {
        getImageNames().each { println(it) }
    }

    Collection<String> getImageNames() {
        imageHandlers.collect { key, handler ->
            getFullImageName(handler.name)
        }
    }

    private void validate() {
        if (StringUtils.isBlank(name))
            throw new IllegalStateException("Your deployment must have a name")
    }

    private void logSummary() {
        // A dry run skips the summary banner.
        if (ContainerizationPluginUtils.isDryRun(project))
            return

        println '********************************************'
        println '- Images structure has been written into:'
        println getOutputDir()
        println '********************************************'
    }

    /**
     * A replacement closure receives the already converted image name and affects every later name
     * computation.
     */
    void imageNamingScheme(Closure imageNamingScheme) {
        this.imageNamingScheme = imageNamingScheme
    }

    private String getFullImageName(String imageName) {
        // The image name is converted first and then handed to the naming closure.
        imageNamingScheme(ContainerizationPluginUtils.camelToUnderscore(imageName))
    }
}
