/*
 * Builds a Docker build context for a Tomcat-hosted application. It writes a server.xml and a
 * Dockerfile into the output directory by filling `{{NAME}}` placeholders in templates, and
 * appends truststore settings to local.properties. Port defaults are set in the constructor and
 * can be changed through the ports closure. The certificates closure is stored and only run inside
 * deploy(). Resource, library and webapp paths come from the TomcatContext, and each becomes an
 * empty string when no context is set.
 */
package de.hybris.installer.datahubplugin.deployment

import com.google.common.io.Resources

import de.hybris.installer.datahubplugin.FileOps
import de.hybris.installer.platformplugin.tomcat.CertificatesHandler
import de.hybris.installer.platformplugin.tomcat.PortsHandler

import java.nio.charset.Charset
import java.nio.file.Paths
import java.util.regex.Matcher

class TemplateBasedDockerDeployer implements ApplicationDeployer {

    /**
     * Unset means outputDir() falls back to imageDir.
     */
    private File outputDir
    def imageDir
    def imageName
    //Can be just a file path or a web url
    def templateLoc = '/templates/Default.Dockerfile'
    /**
     * Read like templateLoc: a File is read directly, a string containing ':' is opened as a URL,
     * and any other string is a classpath resource resolved against this class.
     */
    def serverXmlLoc = '/templates/Default.server.xml'

    def contextRoot
    TomcatContext tomcatContext

    /**
     * Starts at 80/443 from the constructor, and ports() can change these values before deploy().
     */
    PortsHandler ports = new PortsHandler()

    CertificatesHandler certificates
    /**
     * Kept unexecuted so that deploy() can apply it to a fresh CertificatesHandler on each run.
     */
    Closure<CertificatesHandler> certificatesConfig

    TemplateBasedDockerDeployer() {
        ports.http(80)
        ports.ssl(443)
    }

    void outputDir(String dir) {
        this.outputDir(new File(dir))
    }

    void outputDir(File dir) {
        this.outputDir = dir
    }

    protected File outputDir() {
        // Groovy truth: a null outputDir yields imageDir.
        return this.outputDir ?: imageDir
    }

    @Override
    void setImageDir(imageDir) {
        this.imageDir = imageDir
    }

    @Override
    void setImageName(String name) {
        this.imageName = name
    }

    void contextRoot(String dir) {
        this.contextRoot = dir
    }

    protected contextRoot() {
        // An unset or empty contextRoot falls back to the derived default.
        return this.contextRoot ?: defaultContextRoot()
    }

    protected defaultContextRoot() {
        def subdirectories = []
        // imageDir is converted with toString(), so a String or a File both work. eachDir visits
        // only immediate subdirectories, so one subdirectory "app" gives "app", while zero or two
        // give ''.
        new File(this.imageDir.toString()).eachDir { subdirectories << it.name }
        //if we have only one directory in our image dir, then use it as a context root
        subdirectories.size() == 1 ? subdirectories[0] : ''
    }

    def ports(@DelegatesTo(PortsHandler) Closure<PortsHandler> closure) {
        // Unqualified calls inside the closure, such as http(8080), go to the shared ports handler
        // that deploy() reads.
        closure.delegate = ports
        closure()
    }

    @Override
    void certificates(@DelegatesTo(CertificatesHandler) Closure<CertificatesHandler> closure) {
        certificatesConfig = closure
    }

    @Override
    Closure<CertificatesHandler> certificates() {
        return certificatesConfig
    }

    @Override
    def deploy() {
        //Handle keystore settings
        CertificatesHandler certificates = new CertificatesHandler()
        // Without a closure, both stores fall through to the defaults below.
        if (certificatesConfig) {
            certificatesConfig.delegate = certificates
            certificatesConfig()
        }

        if (!certificates.isKeyStorePathDefined()) {
            // With an empty resourcesDir this becomes /datahub.jks. The default store is
            // referenced, not copied.
            certificates.keyStore(Paths.get('/' + resourcesDir() + '/datahub.jks'), '123456')
        } else {
            File file = certificates.keyStorePath.toFile()
            // A custom keystore is copied under outputDir/resourcesDir and keeps its file name,
            // which is what server.xml later refers to.
            FileOps.copy(file, new File(this.outputDir().toString() + '/' + resourcesDir() + '/' + file.getName()))
        }

        if (!certificates.isTrustStoreDefined()) {
            certificates.trustStore(Paths.get('/' + resourcesDir() + '/truststore.jks'), '123456')
        } else {
            File file = certificates.trustStorePath.toFile()
            FileOps.copy(file, new File(this.outputDir().toString() + '/' + resourcesDir() + '/' + file.getName()))
        }

        //append to local properties settings for truststore
        // The backslash escapes ':' in properties syntax. For example, resourcesDir "res" and
        // truststore.jks give `file\:res/truststore.jks`.
        String content = '\n# Setting the truststore for datahub-core-export extension\n' +
                'datahub.security.ssl.trustStore=file\\:' + resourcesDir() + '/' +
                certificates.trustStorePath.getFileName().toString() + '\n' +
                'datahub.security.ssl.trustStorePassword=' + certificates.trustStorePassword + '\n'
        FileOps.append(new File(this.outputDir().toString() + this.resourcesDir(), 'local.properties'),
                content)

        //Start handling server.xml config
        String serverXml = loadServerXml()
        // replaceAll swaps every occurrence of the placeholder, not only the first.
        def serverOutput = serverXml.replaceAll(/\{\{HTTP_PORT\}\}/, String.valueOf(ports.http))
        serverOutput = serverOutput.replaceAll(/\{\{HTTPS_PORT\}\}/, String.valueOf(ports.ssl))
        // Only the file name of the keystore is inserted, not its full path.
        serverOutput = serverOutput.replaceAll(/\{\{KEYSTORE_FILE\}\}/, certificates.keyStorePath.getFileName().toString())
        serverOutput = serverOutput.replaceAll(/\{\{KEYSTORE_PASSWORD\}\}/, Matcher.quoteReplacement(certificates.keyStorePassword))
        FileOps.save(new File(this.outputDir(), 'server.xml'), serverOutput)

        //Start handling Dockerfile
        String template = loadTemplate()
        def output = template.replaceAll(/\{\{IMAGE_DIR\}\}/, Matcher.quoteReplacement(imageDir.toString()))
        output = output.replaceAll(/\{\{IMAGE_NAME\}\}/, imageName.toString())
        output = output.replaceAll(/\{\{CONTEXT_ROOT\}\}/, contextRoot().toString())
        // These three placeholders become empty strings when tomcatContext is null.
        output = output.replaceAll(/\{\{RESOURCES_FOLDER\}\}/, resourcesDir())
        output = output.replaceAll(/\{\{LIBRARIES_FOLDER\}\}/, librariesDir())
        output = output.replaceAll(/\{\{WEBAPP\}\}/, webapp())
        output = output.replaceAll(/\{\{HTTP_PORT\}\}/, String.valueOf(ports.http))
        output = output.replaceAll(/\{\{HTTPS_PORT\}\}/, String.valueOf(ports.ssl))

        FileOps.save(new File(this.outputDir(), 'Dockerfile'), output)
    }

    private String resourcesDir() {
        // Groovy truth: a null context yields ''.
        return tomcatContext ? tomcatContext.resourcesDir() : ''
    }

    private String librariesDir() {
        return tomcatContext ? tomcatContext.libDir() : ''
    }

    private String webapp() {
        return tomcatContext ? tomcatContext.docBase() : ''
    }

    private String loadTemplate() {
        if (templateLoc instanceof File) {
            templateLoc.text
        } else {
            def url = templateLoc.contains(':') ? new URL(templateLoc) : Resources.getResource(TemplateBasedDockerDeployer.class, templateLoc)
            // Decoded with the platform default charset, so non-ASCII templates depend on the
            // host.
            return Resources.toString(url, Charset.defaultCharset())
        }
    }

    private String loadServerXml() {
        if (serverXmlLoc instanceof File) {
            // Same lookup rules as loadTemplate().
            return serverXmlLoc.text
        } else {
            def url = serverXmlLoc.contains(':') ? new URL(serverXmlLoc) : Resources.getResource(TemplateBasedDockerDeployer.class, serverXmlLoc)
            return Resources.toString(url, Charset.defaultCharset())
        }
    }

    @Override
    void setTomcatContext(TomcatContext tomcatContext) {
        this.tomcatContext = tomcatContext
    }

    @Override
    String toString() {
        return "TemplateBasedDockerDeployer{" +
                "templateLoc=" + templateLoc +
                ", serverXml" + serverXmlLoc +
                '}'
    }
}
