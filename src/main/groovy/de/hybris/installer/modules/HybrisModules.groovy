/*
 * Turns nested DSL closures into module declarations and hands each one to a shared Bootstrapper.
 * The src, artifact and commerceSuite methods each make a new object and run the closure with it
 * as delegate. They then record the object here and also pass it to the bootstrapper. The
 * remaining methods print progress and leave fetching, extraction and inclusion to that same
 * bootstrapper.
 */
package de.hybris.installer.modules

import de.hybris.installer.setup.Bootstrapper

import groovy.transform.ToString

@ToString(includeFields = true)
class HybrisModules {
    List<Artifact> artifacts = new ArrayList<>()
    List<Source> sources = new ArrayList<>()
    CSModule csModule

    Bootstrapper bootstrapper

    HybrisModules(Bootstrapper localBootstrapper) {
        this.bootstrapper = localBootstrapper
    }

    void src(Closure srcClosure) {
        def source = new Source()
        // With the delegate set, calls inside the closure that the owner does not handle reach the
        // new Source.
        srcClosure.delegate = source
        srcClosure()
        sources.add(source)
        // The Source is stored both in this list and in the bootstrapper.
        bootstrapper.addSource(source)
    }

    void artifact(Closure artifactClosure) {
        def artifact = new Artifact()
        artifactClosure.delegate = artifact
        artifactClosure()
        // Repeated artifact blocks accumulate, and each one adds a new entry.
        artifacts.add(artifact)
        bootstrapper.addArtifact(artifact)
    }

    void commerceSuite(Closure commerceSuiteClosure) {
        def csModule = new CSModule()
        commerceSuiteClosure.delegate = csModule
        commerceSuiteClosure()
        // A second commerceSuite block replaces the stored module, so only the last one stays
        // here.
        this.csModule = csModule
        bootstrapper.setCSModule(csModule)
    }

    void fetchModules() {
        println 'Fetching modules!'
        bootstrapper.fetchModules()
        println 'Fetch finished!'
    }

    void getCommerceSuite() {
        println 'Getting CS!'
        bootstrapper.fetchAndExtractCS()
        println 'CS downloaded and extracted'
    }

    void includeCurrentModuleIntoHybris() {
        bootstrapper.includeCurrentModuleIntoHybris()
    }

    void includeCurrentModuleIntoCommerceSuite() {
        bootstrapper.includeCurrentModuleIntoCommerceSuite()
    }
}
