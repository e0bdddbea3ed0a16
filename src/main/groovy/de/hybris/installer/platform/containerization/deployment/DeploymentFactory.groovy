/*
 * Creates a Deployment for a named block by giving it the project and the name, then running the
 * block's closure against it.
 */
package de.hybris.installer.platform.containerization.deployment

import org.gradle.api.Project

class DeploymentFactory {
    private Project project

    Deployment createDeployment(String deploymentName,
                                @DelegatesTo(Deployment)
                                Closure closure) {
        def deployment = new Deployment(project: project, name: deploymentName)
        // Setting the delegate lets unqualified calls inside the block resolve to Deployment
        // methods.
        closure.delegate = deployment
        closure()
        return deployment
    }
}
