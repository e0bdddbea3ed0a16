/*
 * Extends AbstractMavenTasks with no behaviour of its own; its constructors forward the project,
 * and optionally a caller-chosen Maven executor, to the base class.
 */
package de.hybris.installer.plugin.platform

import groovy.transform.ToString
import org.gradle.api.Project

@ToString(includeSuper = true, includeFields = true)
class HybrisCoreplusTasks extends AbstractMavenTasks {
    
    HybrisCoreplusTasks(Project project) {
        super(project)
 	}
	HybrisCoreplusTasks(Project project, def mvnExecutor) {
		super(project,mvnExecutor)
	}
}
