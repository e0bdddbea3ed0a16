/*
 * Builds a HybrisModules around a new Bootstrapper made from the stored path and branch name. It
 * then runs the configuration closure against that instance, so the closure's src, artifact and
 * commerceSuite calls register there.
 */
package de.hybris.installer.modules

import de.hybris.installer.setup.Bootstrapper

import java.nio.file.Path

class HybrisModulesFactory {
    Path ystarterPath
    String bambooBranchName

    HybrisModulesFactory(Path extensionHomePath, String branchName) {
        this.ystarterPath = extensionHomePath
        this.bambooBranchName = branchName
    }

    HybrisModules createModules(@DelegatesTo(HybrisModules) Closure modulesClosure) {
        def modules = new HybrisModules(new Bootstrapper(ystarterPath,bambooBranchName))
        modulesClosure.delegate = modules
        modulesClosure()
        modules
    }
}
