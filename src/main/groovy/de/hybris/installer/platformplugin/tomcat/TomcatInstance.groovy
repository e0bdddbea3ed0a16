/*
 * Creates, starts and stops one standalone Tomcat instance under the shared Tomcat's work
 * directory. Callers configure the instance through nested closures that fill four handlers: web
 * apps, ports, libraries and certificates. The setup step then rebuilds the instance directory,
 * copies binaries and libraries from the Tomcat home, and renders server.xml and wrapper.conf from
 * classpath templates. Start and stop run the instance's catalina script with CATALINA_BASE
 * pointing at the instance directory. On Windows they also register or unregister a wrapper
 * service. Start reads the certificate settings again to add trust store options.
 */
package de.hybris.installer.platformplugin.tomcat

import de.hybris.installer.platformplugin.util.HybrisPluginUtils

import groovy.text.SimpleTemplateEngine

import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption

/**
 * Each instance lives in its own CATALINA_BASE while sharing CATALINA_HOME with hybrisTomcat, so
 * several instances can run from one Tomcat installation.
 */
class TomcatInstance {

    private HybrisTomcat hybrisTomcat
    private String instanceName
    private String instanceBaseDir
    /**
     * The handlers collect settings from the DSL closures and are read later by setup, start and
     * the key and trust store getters.
     */
    private WebApplicationsHandler webAppsHandler = new WebApplicationsHandler()
    private PortsHandler portsHandler = new PortsHandler()
    private LibrariesHandler librariesHandler = new LibrariesHandler()
    private CertificatesHandler certificatesHandler = new CertificatesHandler()

    TomcatInstance(HybrisTomcat hybrisTomcat, String instanceName) {
        this.hybrisTomcat = hybrisTomcat
        this.instanceName = instanceName
        // For a work dir of /w and the name node1, this gives /w/node1 on Unix.
        this.instanceBaseDir = hybrisTomcat.getWorkDir() + File.separator + instanceName
    }

    /**
     * The closure runs first so that the ports, web apps, libraries and certificates blocks inside
     * it fill the handlers before setupOnPorts reads them. Setup then deploys web apps and
     * libraries into the freshly built directory and returns this for chaining.
     */
    def setup(@DelegatesTo(TomcatInstance) Closure closure) {
        closure.delegate = this
        closure()
        setupOnPorts(portsHandler.http, portsHandler.ssl)
        webAppsHandler.deployTo(hybrisTomcat, instanceBaseDir)
        librariesHandler.copyLibrariesTo(hybrisTomcat, instanceBaseDir)
        this
    }

    def webApps(@DelegatesTo(WebApplicationsHandler) Closure closure) {
        closure.delegate = webAppsHandler
        closure()
    }

    def ports(@DelegatesTo(PortsHandler) Closure closure) {
        closure.delegate = portsHandler
        closure()
    }

    def libraries(@DelegatesTo(LibrariesHandler) Closure closure) {
        closure.delegate = librariesHandler
        closure()
    }

    /**
     * A certificates block must run inside the setup closure for its keystore values to reach
     * server.xml; trust store values are only read later, at start.
     */
    def certificates(@DelegatesTo(CertificatesHandler) closure) {
        closure.delegate = certificatesHandler
        closure()
    }

    /**
     * Builds the instance directory from scratch, so calling setup again discards the previous
     * instance's logs, work files and configuration.
     */
    private def setupOnPorts(int port, int sslPort) {
        def instanceDir = new File(instanceBaseDir)
        if (instanceDir.exists()) {
            instanceDir.deleteDir()
        }
        instanceDir.mkdir()
        new File(instanceBaseDir + File.separator + "bin").mkdir()
        new File(instanceBaseDir + File.separator + "conf").mkdir()
        new File(instanceBaseDir + File.separator + "lib").mkdir()
        new File(instanceBaseDir + File.separator + "logs").mkdir()
        new File(instanceBaseDir + File.separator + "temp").mkdir()
        new File(instanceBaseDir + File.separator + "webapps").mkdir()
        new File(instanceBaseDir + File.separator + "work").mkdir()

        hybrisTomcat.getProject().copy {
            from hybrisTomcat.getTomcatHome() + "/bin"
            into instanceBaseDir + "/bin"
            // Skips pid and status files and all subdirectories, so only the top-level files of
            // the home bin directory are copied.
            exclude { details ->
                details.file.name.endsWith('.pid') ||
                        details.file.name.endsWith('.java.status') ||
                        details.file.name.endsWith('.status') ||
                        details.file.directory
            }
        }
        hybrisTomcat.getProject().copy {
            from hybrisTomcat.getTomcatHome() + "/conf/context.xml"
            into instanceBaseDir + "/conf"
        }
        hybrisTomcat.getProject().copy {
            from hybrisTomcat.getTomcatHome() + "/conf/hybris-wrapper-license.conf"
            into instanceBaseDir + "/conf"
        }
        hybrisTomcat.getProject().copy {
            from hybrisTomcat.getTomcatHome() + "/lib"
            into instanceBaseDir + "/lib"
        }

        def templateEngine = new SimpleTemplateEngine()
        // These values fill serverTemplate.xml. The HTTP and SSL ports come from the ports block,
        // and the keystore falls back to defaults when no certificates are configured.
        def binding = [
                "tomcatHttpPort"           : port,
                "tomcatInternalserverPort" : "-1",
                "tomcatMaxthreads"         : "200",
                "tomcatMinsparethreads"    : "40",
                "tomcatSslPort"            : sslPort,
                "tomcatAcceptCount"        : "100",
                "tomcatMaxidletime"        : "10000",
                "catalinaHome"             : hybrisTomcat.getTomcatHome(),
                "HYBRIS_LOG_DIR"           : instanceBaseDir + File.separator + "logs",
                "tomcatWebapps"            : "",
                "tomcatSslKeystorePath"    : getKeyStorePath(),
                "tomcatSslKeystorePassword": getKeyStorePassword()
        ]
        InputStreamReader serverXmlReader = new InputStreamReader(TomcatInstance.getClassLoader().getResourceAsStream("serverTemplate.xml"))
        def serverXmlConfig = templateEngine.createTemplate(serverXmlReader).make(binding)
        serverXmlReader.close()
        new FileWriter(new File(instanceBaseDir + "/conf/server.xml")).withWriter { serverXmlConfig.writeTo(it) }

        // hybrisBuildVersion differs on every setup run, for example node1_ followed by a random
        // UUID.
        def wrapperConfBinding = [
                "HYBRIS_DATA_DIR"        : instanceBaseDir,
                "tomcatWrapperStartport" : 32000,
                "tomcatWrapperEndport"   : 32999,
                "javahome"               : "${System.env.JAVA_HOME}",
                "INSTANCE_DIR"           : instanceBaseDir,
                "CATALINA_HOME"          : hybrisTomcat.getTomcatHome(),
                "CATALINA_BASE"          : instanceBaseDir,
                "hybrisBuildVersion"     : "${instanceName}_${UUID.randomUUID()}"
        ]
        InputStreamReader wrapperConfReader = new InputStreamReader(TomcatInstance.getClassLoader().getResourceAsStream("wrapperTemplate.conf"))
        def wrapperConfConfig = templateEngine.createTemplate(wrapperConfReader).make(wrapperConfBinding)
        wrapperConfReader.close()
        new FileWriter(new File(instanceBaseDir + "/conf/wrapper.conf")).withWriter { wrapperConfConfig.writeTo(it) }
        this
    }

    /**
     * The order matters: the Windows service must be installed before launch, and
     * catalinaOpts.conf must be written with the final options, including any trust store flags.
     */
    def start(String catalinaOpts) {
        registerTomcatServiceIfWindows()
        catalinaOpts = injectTrustStoreSettingsIfNeeded(catalinaOpts)
        injectCatalinaOptsToWrapperConf(catalinaOpts)
        String fileExt = getScriptExtension()
        def processBuilder = new ProcessBuilder(instanceBaseDir + "/bin/catalina.${fileExt}", "start")
        processBuilder.environment().put("CATALINA_BASE", instanceBaseDir)
        processBuilder.environment().put("CATALINA_HOME", hybrisTomcat.getTomcatHome())
        processBuilder.environment().put("CATALINA_OPTS", catalinaOpts ?: "")
        processBuilder.environment().put("_YWRAPPER_CONF", getWrapperConf())
        processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT)
        processBuilder.directory(new File(instanceBaseDir + "/bin"))
        // Returns the started Process without waiting, so the caller decides whether to wait on
        // it.
        processBuilder.start()
    }

    def stop() {
        String fileExt = getScriptExtension()
        def processBuilder = new ProcessBuilder(instanceBaseDir + "/bin/catalina.${fileExt}", "stop")
        processBuilder.environment().put("CATALINA_BASE", instanceBaseDir)
        processBuilder.environment().put("CATALINA_HOME", hybrisTomcat.getTomcatHome())
        processBuilder.environment().put("_YWRAPPER_CONF", getWrapperConf())
        processBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT)
        processBuilder.directory(new File(instanceBaseDir + "/bin"))

        def process = processBuilder.start()
        // The service is only unregistered when the stop script exits with code 0; any other code
        // just prints a message.
        process.waitFor() == 0 ?
                unregisterTomcatServiceIfWindows() :
                println("Cannot stop windows service, unregistering skipped")
    }

    /**
     * The fallback is single-quoted, so Groovy leaves the catalina.home placeholder as literal
     * text in the generated server.xml.
     */
    private String getKeyStorePath() {
        if (certificatesHandler.isKeyStorePathDefined()) {
            certificatesHandler.getKeyStorePath().toString()
        } else '${catalina.home}/lib/keystore'
    }

    private String getKeyStorePassword() {
        if (certificatesHandler.isKeyStorePasswordDefined()) {
            certificatesHandler.getKeyStorePassword()
        } else '123456'
    }

    /**
     * A trust store named in the start options wins over the certificates section. Otherwise, for
     * options "-Xmx2g" and a store at /k/ts.jks, the result is "-Xmx2g
     * -Djavax.net.ssl.trustStore=/k/ts.jks", plus a password flag when one is defined.
     */
    private String injectTrustStoreSettingsIfNeeded(String catalinaOpts) {
        if (catalinaOpts != null && catalinaOpts.contains("javax.net.ssl.trustStore")) {
            println "setting javax.net.ssl.trustStore to the trust store defined in the start options"
        } else if (certificatesHandler.isTrustStoreDefined()) {
            println "setting javax.net.ssl.trustStore to the trust store defined in the certificates section"

            def trustStore = "-Djavax.net.ssl.trustStore=" + certificatesHandler.getTrustStorePath().toString()
            // With null options, only the trust store flag is used, which avoids a leading "null
            // ".
            catalinaOpts = (catalinaOpts == null ? trustStore : catalinaOpts + " " + trustStore)

            if (certificatesHandler.isTrustStorePasswordDefined()) {
                catalinaOpts += " -Djvm.javax.net.ssl.trustStorePassword=" + certificatesHandler.getTrustStorePassword()
            }
        } else {
            println "no trust store defined"
        }
        catalinaOpts
    }

    /**
     * Null options become an empty second line, so the file always has the encoding header
     * followed by exactly one options line.
     */
    private void injectCatalinaOptsToWrapperConf(String catalinaOpts) {
        if (catalinaOpts == null) {
            catalinaOpts = ""
        }

        def configFilePath = Paths.get(instanceBaseDir, "conf", "catalinaOpts.conf")
        def configLines = ["#encoding=UTF-8", catalinaOpts]
        Files.write(configFilePath, configLines, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
    }

    private String getScriptExtension() {
        HybrisPluginUtils.isWindowsOs() ? "bat" : "sh"
    }

    private void registerTomcatServiceIfWindows() {
        if (HybrisPluginUtils.isWindowsOs()) {
            HybrisPluginUtils.runProcess(getTomcatBinDir(), getServiceHandlerCmd("InstallTomcatService.bat") as String[])
        }
    }

    private void unregisterTomcatServiceIfWindows() {
        if (HybrisPluginUtils.isWindowsOs()) {
            HybrisPluginUtils.runProcess(getTomcatBinDir(), getServiceHandlerCmd("UninstallTomcatService.bat") as String[])
        }
    }

    private List<String> getServiceHandlerCmd(String handler) {
        // Builds a cmd line that puts the instance bin directory first on PATH and sets
        // _YWRAPPER_CONF, so the named service script runs against this instance's wrapper.conf.
        def env = "set \"PATH=${getTomcatBinDir()};%PATH%\" & set \"_YWRAPPER_CONF=${getWrapperConf()}\""
        ["cmd", "/c", "${env} & ${handler}"]
    }

    /**
     * This is the same wrapper.conf path that setupOnPorts writes, and it is passed to both the
     * catalina script and the service scripts.
     */
    private String getWrapperConf() {
        Paths.get(instanceBaseDir, "conf", "wrapper.conf").toString()
    }

    private String getTomcatBinDir() {
        Paths.get(instanceBaseDir, "bin").toString()
    }
}
