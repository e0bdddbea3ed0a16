/*
 * Builds a Data Hub image in a Tomcat layout and optionally hands it to a deployer, configured
 * through Groovy DSL closures. basedOn, tomcatContext and deployTo fill the shared fields, and
 * createImageStructure later reads them. Call tomcatContext before deployTo, because deployTo
 * passes the deployer whatever context exists at that moment.
 */
package de.hybris.installer.datahubplugin.deployment

import de.hybris.installer.datahubplugin.DataHub
import de.hybris.installer.datahubplugin.FileOps
import de.hybris.installer.platform.containerization.deployment.handler.AbstractImageHandler

class DataHubImageHandler extends AbstractImageHandler {

    final ApplicationDeployer docker = new TemplateBasedDockerDeployer()

    DataHub dataHubConfig
    TomcatContext tomcatContext
    ApplicationDeployer deployer

    @Override
    void createImageStructure() {
        if (tomcatContext) {
            printInfo("Creating image %s in %s", name, tomcatContext)
            tomcatContext.withWebApp dataHubConfig.datahubDistribution() as File
            tomcatContext.withExtensions dataHubConfig.getExtensions()
            tomcatContext.withResources dataHubConfig.classpathResources
            // The web app, extensions and resources must be registered before the image is
            // written.
            createTomcatContextImage imageDir()
        }
        if (deployer != null) {
            printInfo("Deploying image %s to %s", name, deployer)
            // fall back to the Data Hub certificates when the deployer has none of its own
            if (deployer.certificates() == null && dataHubConfig != null && dataHubConfig.certificates() != null) {
                deployer.certificates(dataHubConfig.certificates())
            }
            def deployed = deployer.deploy()
            printInfo("Image %s deployed to %s", name, deployed)
        }
    }

    private File imageDir() {
        return getOutputImagesDir().toFile()
    }

    private void createTomcatContextImage(File dir) {
        def parent = dir.getParentFile()
        // This clears the whole parent of the image directory, not only the directory itself, so
        // the setup writes into a fresh tree.
        FileOps.deleteAll(parent)
        tomcatContext.setup dir, name
    }

    protected void printInfo(String msg, Object... ctx) {
        // The message is formatted once so the logger and the console print the same text.
        def formattedMsg = String.format(msg, ctx)
        project?.logger?.info(formattedMsg)
        println(formattedMsg)
    }

    @Override
    String getOutputDirName() {
        // For example, the name "core" gives "datahub/core".
        return "datahub/" + name
    }

    void basedOn(Closure cfg) {
        // The closure edits the existing config object rather than replacing it.
        cfg.delegate = this.dataHubConfig
        cfg()
    }

    void tomcatContext(Closure cfg) {
        // Each call discards any previously configured context.
        this.tomcatContext = new TomcatContext()
        cfg.delegate = tomcatContext
        cfg()
    }

    void deployTo(ApplicationDeployer d, @DelegatesTo(ApplicationDeployer) Closure cfg) {
        this.deployer = d
        // These values are captured now, so later DSL changes to the context are not seen here.
        deployer.setImageDir(imageDir())
        deployer.setImageName(name)
        deployer.setTomcatContext(tomcatContext)
        cfg.delegate = deployer
        cfg()
    }
}
