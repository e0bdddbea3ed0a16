/*
 * Holds where a module comes from: a repository URL, a branch and a target folder name. The
 * one-argument methods allow DSL-style calls such as url 'x'.
 */
package de.hybris.installer.modules

import groovy.transform.ToString

@ToString(includeFields = true)
class Source {
    String url
    String branch
    String moduleTargetFolderName

    void url(String url) {
        this.url = url
    }

    void branch(String branch) {
        this.branch = branch
    }

    void moduleTargetFolderName(String moduleTargetFolderName) {
        this.moduleTargetFolderName = moduleTargetFolderName
    }
}
