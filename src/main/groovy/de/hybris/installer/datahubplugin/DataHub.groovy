/*
 * Builds a Data Hub web application and deploys it into a named Tomcat instance as part of a
 * Gradle build. DataHub works as a builder. Callers register extension directories, extensions,
 * the unpacked distribution directory, classpath resources and closures for ports, libraries and
 * certificates, then call setup. setup runs its closure against this object and then deploys. The
 * war is unzipped into the build directory, extensions and classpath resources are added,
 * keystores are staged, and the tree is zipped back into a war and registered with Tomcat. Port,
 * library and certificate closures are only read during that deployment, so they must be set
 * before it runs.
 */
package de.hybris.installer.datahubplugin

import de.hybris.installer.platformplugin.tomcat.CertificatesHandler
import de.hybris.installer.platformplugin.tomcat.HybrisTomcat
import de.hybris.installer.platformplugin.tomcat.LibrariesHandler
import de.hybris.installer.platformplugin.tomcat.PortsHandler
import de.hybris.installer.platformplugin.tomcat.TomcatInstance

import java.nio.file.Path
import java.nio.file.Paths

import org.gradle.api.Project

public class DataHub {
    //----------------------------------------------------------------------------------------------------------------------------------------------------------
    //      DEPENDENCIES
    //----------------------------------------------------------------------------------------------------------------------------------------------------------
    private final Project project

    //----------------------------------------------------------------------------------------------------------------------------------------------------------
    //      BASIC CONFIG PROPERTIES
    //----------------------------------------------------------------------------------------------------------------------------------------------------------
    private Closure<LibrariesHandler> librariesConfig
    /**
     * Stored closures are applied in setupTomcat. A null port or library closure is skipped, while
     * a null certificate closure is replaced by defaults.
     */
    private Closure<PortsHandler> portsConfig
    private Closure<CertificatesHandler> certificatesConfig

    final ExtensionSet extensions
    final ClassPathResources classpathResources
    final File buildDir
    /**
     * Scratch tree for the unpacked war. changeToWar zips it into a sibling datahub-webapp.war and
     * then deletes it.
     */
    final File explodedAppDir
    final def serverName

    //----------------------------------------------------------------------------------------------------------------------------------------------------------
    //      ENVIRONMENT
    //----------------------------------------------------------------------------------------------------------------------------------------------------------
    File webappDir
    TomcatInstance tomcat
    /**
     * The instance folder under the Tomcat work directory. Its lib subfolder receives the
     * keystores and local.properties.
     */
    final String tomcatPath

    public DataHub(HybrisTomcat env, String name) {
        project = env.getProject()
        serverName = name
        tomcat = env.instance(name)
        extensions = new ExtensionSet()
        classpathResources = new ClassPathResources()
        buildDir = env.getProject().getBuildDir()
        explodedAppDir = new File(buildDir, "datahub-webapp")
        tomcatPath = env.workDir + File.separator + serverName
    }

    public extensionDirs(String... dirs) {
        // Each directory is tried on its own, so one rejected entry only logs a warning and the
        // rest are still added.
        dirs.collect().each {
            extensionDir((String) it)
        }
        return this
    }

    public extensionDir(String dir) {
        // The extension set decides acceptance. A falsy result is only logged, never thrown, and
        // the chain continues.
        if (!extensions.directories(dir)) {
            project?.logger?.warn("Extension directory {} does not exist. Rejected", dir)
        } else {
            printInfo("Configuring DataHub extension directory %s", dir)
        }
        return this
    }

    public extensionDir(File dir) {
        if (!extensions.directory(dir)) {
            project?.logger?.warn("Extension directory {} does not exist. Rejected", dir)
        } else {
            printInfo("Configuring DataHub extension directory %s", dir)
        }
        return this
    }

    public extensions(String... ext) {
        ext.collect().each { extension(it) }
        return this
    }

    public extension(String ext) {
        printInfo("Configuring DataHub extension %s", ext)
        extensions.add(ext)
        return this
    }

    /**
     * The closure's calls are routed to the shared ExtensionSet, so anything it adds is what
     * deployDataHubExtensions later copies.
     */
    public extensions(@DelegatesTo(ExtensionSet) Closure<ExtensionSet> closure) {
        closure.delegate = extensions
        closure.call()
        return this
    }

    public webappDir(File f) {
        // Only an existing directory is accepted. Otherwise an error is logged and webappDir keeps
        // its previous value.
        if(f.exists() && f.directory){
            printInfo("Configuring DataHub distribution directory %s", f)
            webappDir = f
        }else{
            project?.logger?.error("DataHub web app directory {} does not exist. " +
                    "Make sure to download the DataHub zip from Extension Marketplace and unpack it.\n", f)
        }
        return this
    }

    private webappPath(Path path) {
        return webappDir(path.normalize().toFile())
    }

    public webappDir(String dir) {
        // Null or blank input is rejected with an error. Other paths are normalized first, so
        // "a/./b/.." becomes "a".
        if (dir != null && !dir.trim().empty) {
            webappPath(Paths.get(dir))
        } else {
            project?.logger?.error("DataHub web app directory cannot be {}", dir)
        }
        return this
    }

    /**
     * Unlike the other configurators, this returns the closure's own result rather than this.
     */
    public resources(@DelegatesTo(ClassPathResources) Closure<ClassPathResources> resourceCfg) {
        resourceCfg.delegate = classpathResources
        resourceCfg()
    }

    /**
     * Complete the setup for the datahub instance.
     *
     * The closure even if empty is mandatory.
     *
     *
     * @param closure the closure can be either empty: {@code setup{} } or contain properties to override.
     */
    public setup(@DelegatesTo(DataHub) Closure<DataHub> closure) {
        closure.delegate = this
        closure()
        // Deployment runs after the closure, so any extensions, paths or handler closures set
        // inside it take effect.
        deployDataHub()
    }

    private void deployDataHub() {

        def datahubDistribution = datahubDistribution()
        // A missing war is logged and then raised as an exception, which stops the setup.
        if (datahubDistribution != null) {
            // 1. Unzip distribution into project build folder
            unzip(datahubDistribution, explodedAppDir)
            // 2. Copy extensions into lib folder
            deployDataHubExtensions(new File(this.explodedAppDir, "WEB-INF/lib"))
            // 3. Create classpath resources
            classpathResources.setup(new File(this.explodedAppDir, "WEB-INF/classes"))
            //copying the generated jks file from the datahub dir to the build dir
            project.copy {
                from(explodedAppDir.absolutePath + "/WEB-INF/classes/")
                into(buildDir.absolutePath)
                include("*.jks")
            }

            // This must follow the jks copy above, because changeToWar deletes the exploded
            // directory those files came from.
            setupTomcat(changeToWar(explodedAppDir))
        } else {
            project?.logger?.error("Not able to find the data hub datahub-webapp.war under {}." +
                    "Make sure to download the DataHub zip from Extension Marketplace and unpack it.\n", webappDir)
            throw new Exception("Exception while deploying Data Hub webapp")
        }
    }

    public File datahubDistribution() {
        return FileOps.findWarFile(this.webappDir, "datahub-webapp")
    }

    protected unzip(File zipFile, File destDir) {
        assert destDir != null, "must be always present in the project"
        printInfo("Setting up DataHub %s server in %s", this.serverName, destDir)
        project.copy {
            from(project.zipTree(zipFile))
            into destDir
        }
    }

    protected Iterable<String> deployDataHubExtensions(File appDir) {
        return this.extensions.copyTo(appDir.toPath().normalize())
    }

    protected changeToWar(File dir) {
        // The war lands beside the exploded folder, i.e. buildDir/datahub-webapp.war.
        def warFile = new File(dir.parent, "datahub-webapp.war")
        FileOps.zip(dir, warFile)
        FileOps.deleteAll(dir)
        return warFile
    }

    public setupTomcat(File file) {
        tomcat.webApps {
            webApp("datahub-webapp.war", file)
        }
        if (portsConfig) {
            tomcat.ports(portsConfig)
        }
        if (librariesConfig) {
            tomcat.libraries(librariesConfig)
        }
        // This must run before tomcat.certificates, because it replaces certificatesConfig with a
        // closure that also carries any default stores.
        CertificatesHandler certificates = configureDefaultCertificate()
        tomcat.certificates(certificatesConfig)
        tomcat.setup {}

        //Copy the certificate files into the tomcat lib folder, for the tomcat to get them on startup
        project.copy {
            // The jks files staged in buildDir during deployDataHub are copied here, since the
            // exploded tree no longer exists.
            from(buildDir.absolutePath)
            into(tomcatPath + "/lib")
            include("*.jks")
        }

        // Backslashes become forward slashes, and the colon after "file" is escaped for the
        // properties format. For example, C:\t\truststore.jks is written as
        // file\:C:/t/truststore.jks.
        def content='\n'+
        '# Setting the truststore for datahub-core-export extension\n'+
        'datahub.security.ssl.trustStore=file\\:'+certificates.trustStorePath.toString().replaceAll("\\\\","/")+'\n'+
        'datahub.security.ssl.trustStorePassword='+certificates.trustStorePassword+'\n'
        // The block is appended to any existing local.properties rather than replacing it.
        FileOps.append(new File(tomcatPath + "/lib/","local.properties"),content)
    }

    /**
     * Runs the user closure once on a fresh handler to find which stores it defines. For each
     * missing store, a default closure is composed in front with >>, so the default runs first and
     * the user closure can still override it. The composed closure then runs again on the same
     * handler, and that handler is returned. For example, if only trustStore is set, the result is
     * the keyStore default followed by the user closure.
     */
    private CertificatesHandler configureDefaultCertificate() {
        // A null closure becomes an empty one, so the call and the >> composition below work.
        certificatesConfig = certificatesConfig ?: {}
        def certificates = new CertificatesHandler()
        certificatesConfig.delegate = certificates
        certificatesConfig()

        // defaults run first, so the configured closure can still override them
        if (!certificates.isKeyStorePathDefined()) {
            certificatesConfig = {
                keyStore(Paths.get(tomcatPath + "/lib/datahub.jks"), "123456")
            } >> certificatesConfig
        }
        if (!certificates.isTrustStoreDefined()) {
            certificatesConfig = {
                trustStore(Paths.get(tomcatPath + "/lib/truststore.jks"), "123456")
            } >> certificatesConfig
        }
        certificatesConfig.delegate = certificates
        certificatesConfig()
        return certificates
    }

    protected void printInfo(String msg, Object... ctx) {
        // Uses String.format %s placeholders, unlike the {} placeholders in the logger calls.
        def formattedMsg = String.format(msg, ctx)
        project?.logger?.info(formattedMsg)
        // Also printed to stdout, so progress shows even when info logging is off.
        println(formattedMsg)
    }

    public start(String opts) {
        printInfo("Starting up %s DataHub instance", this.serverName)
        tomcat.start(opts)
    }

    public stop() {
        printInfo("Stopping %s DataHub instance", this.serverName)
        tomcat.stop()
    }

    /**
     * Only stores the closure. It matters only if set before setup deploys, e.g. inside the setup
     * closure.
     */
    public void ports(Closure<PortsHandler> c) {
        portsConfig = c
    }

    public void libraries(Closure<LibrariesHandler> c) {
        librariesConfig = c
    }

    public void certificates(Closure<CertificatesHandler> c) {
        certificatesConfig = c
    }

    /**
     * After setup, this returns the composed closure including any defaults, not just what the
     * caller passed.
     */
    public Closure<CertificatesHandler> certificates() {
        return certificatesConfig
    }
}
