/*
 * Collects one named deployment aspect's settings and writes them out as property files.
 * Build-script calls fill three holders: propertiesHandler, webAppsProperties and
 * templatesProperties. store then creates a subdirectory named after the aspect under the
 * deployment directory, writes the local, enabled-web-app and templates files into it, and returns
 * that directory.
 */
package de.hybris.installer.platform.containerization.deployment.handler

import de.hybris.installer.platform.containerization.util.ContainerizationPluginUtils
import de.hybris.installer.platformplugin.platform.PropertiesHandler
import groovy.transform.ToString
import java.nio.file.Path
import org.apache.commons.lang.StringUtils
import org.gradle.api.Project

@ToString(includeFields = true)
class AspectHandler implements StandardPropertiesHandler {
    public static final String LOCAL_PROPS_FILE = 'localProperties.properties'
    public static final String ENABLED_WEBAPPS_FILE = 'enabledWebApps.properties'
    public static final String TEMPLATES_PROPS_FILE = 'templates.properties'

    Project project
    String name
    PropertiesHandler webAppsProperties = new PropertiesHandler()
    PropertiesHandler templatesProperties = new PropertiesHandler()

    private List<String> enabledWebApps = []

    void templatesProperties(@DelegatesTo(PropertiesHandler) Closure closure) {
        closure.delegate = templatesProperties
        // DELEGATE_ONLY sends every unqualified call in the closure to templatesProperties, never
        // to the enclosing script.
        closure.resolveStrategy = Closure.DELEGATE_ONLY
        closure.call()
    }

    void enabledWebApps(String... names) {
        enabledWebApps.addAll(names)
    }

    void enableAllWebApps() {
        webAppsProperties.property('enableAllWebApps', "${Boolean.TRUE}")
    }

    void disableBackgroundProcessing() {
        propertiesHandler.property('task.engine.loadonstartup', 'false')
    }

    // props for supporting session failover

    void enableSessionFailover(final String cookiePath) {
        propertiesHandler.property('spring.session.enabled', 'true')
        // The key includes name as it is at call time, so name must be set first; name
        // 'backoffice' gives spring.session.backoffice.save.
        propertiesHandler.property("spring.session.${name}.save", 'async')
        propertiesHandler.property("spring.session.${name}.cookie.name", 'JSESSIONID')
        propertiesHandler.property("spring.session.${name}.cookie.path", cookiePath)
    }

    // other props

    void nodeGroups(String... groups) {
        // Only a null array is rejected; calling with no arguments passes an empty array and
        // stores an empty value.
        Objects.requireNonNull(groups, 'At least one node group is required')
        propertiesHandler.property('cluster.node.groups', String.join(',', groups))
    }

    Path store(Path deploymentDir) {
        def aspectConfigDir = ContainerizationPluginUtils.createSubDir(deploymentDir, name)
        propertiesHandler.store(aspectConfigDir.toString(), LOCAL_PROPS_FILE)
        storeWebAppProperties(aspectConfigDir)
        storeTemplatesProperties(aspectConfigDir)
        aspectConfigDir
    }

    private void storeWebAppProperties(Path aspectConfigDir) {
        // The contains check stops repeated store calls from adding 'processing' twice, but
        // duplicates passed to enabledWebApps are kept; enabledWebApps('hac') stores
        // "hac,processing".
        if (!enabledWebApps.contains('processing')) {
            enabledWebApps.add('processing')
        }
        webAppsProperties.property('enabledWebApps', StringUtils.join(enabledWebApps, ','))
        webAppsProperties.store(aspectConfigDir.toString(), ENABLED_WEBAPPS_FILE)
    }

    private void storeTemplatesProperties(Path aspectConfigDir) {
        templatesProperties.store(aspectConfigDir.toString(), TEMPLATES_PROPS_FILE)
    }
}
