/*
 * Resolves the initial admin password for a Gradle build by trying four sources in fixed priority
 * order. It checks a dedicated Gradle property, then a prefixed local_property project property,
 * then an environment variable derived from the admin password key, then custom.properties in
 * customConfigDir. The first non-null value is returned; otherwise a GradleException names the
 * expected environment variable.
 */
package de.hybris.installer.platformplugin.util

import de.hybris.installer.platformplugin.platform.HybrisPlatform
import de.hybris.installer.platformplugin.platform.PropertiesHandler
import java.nio.file.Paths
import org.gradle.api.GradleException
import org.gradle.api.Project

class PropertiesUtils {

    static String getInitAdminPassword(Project project) {
        def passwordFromProperty = project.properties.get(HybrisPlatform.GRADLE_INIT_PASSWORD_PROPERTY)
        if (passwordFromProperty != null) {
            return passwordFromProperty
        }

        def passwordFromGenericProperty = tryGetPasswordFromGenericProperty(project)
        if (passwordFromGenericProperty != null) {
            return passwordFromGenericProperty
        }

        def envProperty = convertPropertyToSystemEnvVariable(PropertiesHandler.ADMIN_PASSWORD_PROPERTY)
        def passwordFromEnv = System.getenv(envProperty)
        if (passwordFromEnv != null) {
            return passwordFromEnv
        }

        def passwordFromCustomProps = tryGetPasswordFromProperties(project)
        if (passwordFromCustomProps != null) {
            return passwordFromCustomProps
        }

        throw new GradleException("Required password is not set. Either provide it in the command line via "
                + "-A initAdminPassword=admin_password or set it in the "
                + "environment variable ${envProperty}")
    }

    private static String tryGetPasswordFromGenericProperty(Project project) {
        // Takes the first entry whose key starts with the prefix, so if several keys match, the
        // map's iteration order decides.
        def property = project.properties.find {
            it.key.startsWith("local_property:${PropertiesHandler.ADMIN_PASSWORD_PROPERTY}")
        }
        property == null ? null : property.value
    }

    private static String tryGetPasswordFromProperties(Project project) {
        // An unset or empty customConfigDir is false under Groovy truth, so this source is
        // skipped.
        if (!project.customConfigDir) {
            return null
        }
        def customPropsFile = Paths.get(project.customConfigDir as String, 'custom.properties').toFile()
        def props
        if (customPropsFile.exists()) {
            props = new Properties()
            new FileInputStream(customPropsFile).withStream { props.load(it) }
        }
        // props stays null when the file does not exist, so the safe navigation yields null
        // instead of throwing.
        return props?.get(PropertiesHandler.ADMIN_PASSWORD_PROPERTY)
    }

    /**
     * Builds an environment variable from a property
     * @param property - the property to be converted. E.g. installer.modulegroups
     * @return the environment variable. E.g. y_installer_modulegroups
     */
    static String convertPropertyToSystemEnvVariable(String property) {
        // The order matters: underscores are doubled before dots become underscores, so a.b_c
        // gives y_a_b__c and stays distinct from a.b.c, which gives y_a_b_c.
        return "y_" + property
            .replaceAll('_', '__') // if property contains '_', then we replace it with '__'
            .replaceAll('\\.', '_') // dots not allowed in an env variable. Replace them with _
    }
}
