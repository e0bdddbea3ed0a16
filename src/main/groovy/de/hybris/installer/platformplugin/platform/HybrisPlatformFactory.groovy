/*
 * Builds HybrisPlatform instances for one Gradle project, optionally configured by a closure.
 */
package de.hybris.installer.platformplugin.platform

import org.gradle.api.Project

class HybrisPlatformFactory {

    private Project project

    HybrisPlatformFactory(final Project project) {
        this.project = project
    }

    HybrisPlatform createPlatform(@DelegatesTo(HybrisPlatform) final Closure closure) {
        def platform = new HybrisPlatform(project)

        // Unqualified calls inside the closure resolve against the new platform before it is
        // returned.
        closure.delegate = platform
        closure.call()
        return platform
    }

    HybrisPlatform createPlatform() {
        return new HybrisPlatform(project)
    }
}
