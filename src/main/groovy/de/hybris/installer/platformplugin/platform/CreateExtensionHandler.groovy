/*
 * Collects an extension's template, package and name through setters that reject null, then
 * formats them as Ant -D options for the extgen target.
 */
package de.hybris.installer.platformplugin.platform

class CreateExtensionHandler {
    String templateName
    String packageName
    String extensionName

    def templateName(String templateName) {
        this.templateName = Objects.requireNonNull(templateName, "templateName is required")
    }

    def packageName(String packageName) {
        this.packageName = Objects.requireNonNull(packageName, "packageName is required")
    }

    def extensionName(String extensionName) {
        this.extensionName = Objects.requireNonNull(extensionName, "extensionName is required")
    }

    def getAntOpts() {
        // Fields never set are interpolated as "null".
        return "-Dhybris.target=extgen -Dinput.template=${templateName} -Dinput.name=${extensionName} -Dinput.package=${packageName}"
    }
}
