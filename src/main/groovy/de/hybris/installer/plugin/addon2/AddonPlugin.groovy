/*
 * Gradle plugin that lets a platform configuration call addons { } to declare addon groups,
 * deferring their installation until platform setup has finished.
 */
package de.hybris.installer.plugin.addon2

import de.hybris.installer.platformplugin.platform.HybrisPlatform
import org.gradle.api.Plugin
import org.gradle.api.Project

class AddonPlugin implements Plugin<Project> {
    void apply(Project project) {
        // Adds an "addons" DSL method to HybrisPlatform; installation runs after platform setup
        HybrisPlatform.metaClass.addons = { Closure closure ->
            def addonMgr = new AddonManager(platformHome: project.platformHome as String)
            closure.delegate = addonMgr
            closure.call()

            afterSetup {
                // The manager captured here holds every group declared in the closure above.
                addonMgr.install()
            }
        }
    }
}
