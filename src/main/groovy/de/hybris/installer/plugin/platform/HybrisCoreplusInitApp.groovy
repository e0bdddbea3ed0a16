/*
 * Extends InitializeApplication with no behaviour of its own; its second constructor also installs
 * a caller-supplied HTTP builder.
 */
package de.hybris.installer.plugin.platform

import de.hybris.installer.plugin.appinit.InitializeApplication
import groovy.transform.ToString
import org.gradle.api.Project

@ToString(includeSuper = true, includeFields = true)
class HybrisCoreplusInitApp extends InitializeApplication {
    HybrisCoreplusInitApp(Project project) {
        super(project)
    }

    public HybrisCoreplusInitApp(Project project, def httpBuilder) {
        this(project)
        // Runs only after this(project) has finished, so the base setup cannot override the
        // supplied builder.
        setHTTPBuilder(httpBuilder)
    }
}
