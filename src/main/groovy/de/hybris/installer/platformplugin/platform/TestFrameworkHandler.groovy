/*
 * Gathers test-selection filters and a report directory through varargs builder methods, then
 * turns only the settings that were given into one space-separated string of Ant testclasses
 * properties. Repeated calls add to the lists, while reportDir is replaced.
 */
package de.hybris.installer.platformplugin.platform

import groovy.transform.ToString

@ToString(includeFields = true)
class TestFrameworkHandler {

    List<String> extensions = new ArrayList<String>()
    List<String> annotations = new ArrayList<String>()
    List<String> packages = new ArrayList<String>()
    List<String> excludePackages = new ArrayList<String>()
    String reportDir

    void extensions(String... extensions) {
        // Only a null array is rejected. A call with no arguments adds nothing, and null elements
        // are kept.
        this.extensions.addAll(Objects.requireNonNull(extensions,"at least one extension is required"))
    }

    void annotations(String... annotations) {
        this.annotations.addAll(Objects.requireNonNull(annotations,"at least one annotation is required"))
    }

    void packages(String... packages) {
        this.packages.addAll(Objects.requireNonNull(packages,"at least one package is required"))
    }

    void excludePackages(String... excludePackages) {
        this.excludePackages.addAll(Objects.requireNonNull(excludePackages,"at least one package is required"))
    }

    void reportDir(String reportDir) {
        this.reportDir = Objects.requireNonNull(reportDir,"reportDir is required")
    }

    public String getAntOpts() {
        def res = new ArrayList<String>()
        if (!extensions.isEmpty()) {
            res.add("-Dtestclasses.extensions=${extensions.join(',')}")
        }
        if (!annotations.isEmpty()) {
            res.add("-Dtestclasses.annotations=${annotations.join(',')}")
        }
        if (!packages.isEmpty()) {
            res.add("-Dtestclasses.packages=${packages.join(',')}")
        }
        if (!excludePackages.isEmpty()) {
            res.add("-Dtestclasses.packages.excluded=${excludePackages.join(',')}")
        }
        // Groovy truth skips both a null and an empty reportDir.
        if (reportDir) {
            res.add("-Dtestclasses.reportdir=${reportDir}")
        }
        // For example, extensions core and platform with annotation UnitTests give
        // -Dtestclasses.extensions=core,platform -Dtestclasses.annotations=UnitTests. With nothing
        // set, the result is an empty string.
        return res.join(" ")
    }

}
