/*
 * Creates DdlGenerationTasks bound to the project given at construction, optionally configuring
 * each new instance through a closure.
 */
package de.hybris.installer.plugin.ddlgenerator

import org.gradle.api.Project

class DdlGenerationTaskFactory {
    private Project project

    DdlGenerationTaskFactory(final Project project) {
        this.project = project
    }

    DdlGenerationTasks createDdlGenerationTasks(@DelegatesTo(DdlGenerationTasks) Closure closure) {
        def generationTasks = new DdlGenerationTasks(project)
        // Must be set before the call, so names the closure's owner lacks resolve against the new
        // tasks object.
        closure.delegate = generationTasks
        closure.call()
        return generationTasks
    }

    DdlGenerationTasks createDdlGenerationTasks() {
        return new DdlGenerationTasks(project)
    }
}
