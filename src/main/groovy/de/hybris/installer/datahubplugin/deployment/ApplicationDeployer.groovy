/*
 * What DataHubImageHandler hands an image to: the deployer receives the image's folder, name,
 * Tomcat context and certificates, then deploy() writes out whatever the target needs.
 */
package de.hybris.installer.datahubplugin.deployment

import de.hybris.installer.platformplugin.tomcat.CertificatesHandler

interface ApplicationDeployer {

    void setImageDir(imageDir)

    void setImageName(String name)

    void setTomcatContext(TomcatContext tomcatContext)

    void certificates(@DelegatesTo(CertificatesHandler) Closure<CertificatesHandler> closure)

    Closure<CertificatesHandler> certificates()

    def deploy()
}
