/*
 * Builds core-plus task objects and init-application objects, each bound to the same Gradle
 * project held since construction. Every request returns a fresh instance; the closure variants
 * also let the caller configure that instance in a DSL style before it is returned.
 */
package de.hybris.installer.plugin.platform

import org.gradle.api.Project

/**
 * Factory for core-plus tasks.
 *
 */
class HybrisCoreplusFactory {

    private Project project

    /**
     * Constructs new core-plus factory.
     * @param project reference to the current gradle project.
     */
    HybrisCoreplusFactory(Project project) {
        this.project = project
    }

    /**
     * Core-plus tasks factory for closure variant; the closure is run with the new tasks as delegate.
     */
    public HybrisCoreplusTasks createCoreplusTasks(@DelegatesTo(HybrisCoreplusTasks) Closure closure) {
        HybrisCoreplusTasks tasks = new HybrisCoreplusTasks(project)

        // With the default owner-first strategy, names the closure's owner does not resolve are
        // looked up on the new tasks object.
        closure.delegate = tasks
        closure()
        // Returned after the closure has run, so any settings it made are already applied.
        return tasks
    }

    /**
     * Core-plus tasks factory without parameters.
     */
    public HybrisCoreplusTasks createCoreplusTasks() {
        return new HybrisCoreplusTasks(project)
    }


    /**
     * Core-plus init application factory for closure variant; the closure is run with the new instance as delegate.
     */
    public HybrisCoreplusInitApp createCoreplusInitApp(@DelegatesTo(HybrisCoreplusInitApp) Closure closure) {
        HybrisCoreplusInitApp initApp = new HybrisCoreplusInitApp(project)

        // Same delegation as for the tasks object: unresolved calls in the closure reach the new
        // init application.
        closure.delegate = initApp
        closure()
        return initApp
    }

    /**
     * Core-plus init application factory without parameters.
     */
    public HybrisCoreplusInitApp createCoreplusInitApp() {
        return new HybrisCoreplusInitApp(project)
    }
}
