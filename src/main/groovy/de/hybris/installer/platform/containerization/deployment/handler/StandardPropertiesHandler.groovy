/*
 * Runs properties-DSL closures against the implementing object's PropertiesHandler;
 * localProperties simply forwards to properties.
 */
package de.hybris.installer.platform.containerization.deployment.handler

import de.hybris.installer.platformplugin.platform.PropertiesHandler

trait StandardPropertiesHandler {

    PropertiesHandler propertiesHandler = new PropertiesHandler()

    void localProperties(final Closure body) {
        properties(body)
    }

    void properties(@DelegatesTo(PropertiesHandler) final Closure body) {
        body.delegate = propertiesHandler
        // DELEGATE_ONLY sends every unqualified call in the closure to the handler, never to the
        // surrounding owner.
        body.resolveStrategy = Closure.DELEGATE_ONLY
        body()
    }
}
