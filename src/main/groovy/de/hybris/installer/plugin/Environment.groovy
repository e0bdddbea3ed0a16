/*
 * Resolves build locations for the installer. It prefers a value already set as a project extra
 * property, then environment variables, then defaults. SUITE_HOME outranks MAVEN_HOME, M2_HOME and
 * MAVEN_REPO_LOCAL, placing Maven and the dependency repository inside the suite. Nothing is
 * cached; each getter reads the environment on every call.
 */
package de.hybris.installer.plugin

import org.gradle.api.Project

/**
 * Environment info for coreplus.
 */
class Environment {
    private Project project
    private def projectDir

    protected Environment(Project project) {
        this.project = project
        // Taken from the root project, so suite and installer defaults are the same whichever
        // subproject applies the plugin.
        this.projectDir = project.rootProject.projectDir
    }

    String getMavenHome() {
        if (project.ext.has("mavenHome")) {
            return project.mavenHome
        } else {
            def suiteHomeEnv = System.getenv("SUITE_HOME")
            if (isNotEmpty(suiteHomeEnv)) {
                return "$suiteHomeEnv/build-tools/apache-maven"
            } else {
                def mavenHomeEnv = System.getenv("MAVEN_HOME")
                if (!isNotEmpty(mavenHomeEnv)) {
                    mavenHomeEnv = System.getenv("M2_HOME")
                }
                return isNotEmpty(mavenHomeEnv) ? mavenHomeEnv : "./build-tools/apache-maven"
            }
        }
    }

    String getWorkDir() {
        if (project.ext.has("workDir")) {
            return project.workDir
        } else {
            return "./work"
        }
    }


    String getSuiteHome() {
        def suiteHomeEnv = System.getenv("SUITE_HOME")
        // For example, a projectDir of /opt/s/installer gives "/opt/s/installer/../.", which is
        // its parent directory.
        return isNotEmpty(suiteHomeEnv) ? suiteHomeEnv : "$projectDir/../."
    }

    String getInstallerHome() {
        def installerHomeEnv = System.getenv("INSTALLER_HOME")
        // projectDir is a File, and the declared String return type coerces it to its path.
        return isNotEmpty(installerHomeEnv) ? installerHomeEnv : projectDir
    }

    def getMavenRepoLocal(){
        if (project.ext.has("mavenRepoLocal")){
            return project.mavenRepoLocal
        }else{
            def suiteHomeEnv = System.getenv("SUITE_HOME")
            if (isNotEmpty(suiteHomeEnv)) {
                return "$suiteHomeEnv/hybris-dependencies"
            } else {
                def mavenRepoLocalEnv = System.getenv("MAVEN_REPO_LOCAL")
                return isNotEmpty(mavenRepoLocalEnv) ? mavenRepoLocalEnv : "${System.getProperty('user.home')}/.m2/repository"
            }
        }
    }

    private boolean isNotEmpty (String val){
        // Groovy truth rejects null and ""; allWhitespace also rejects values such as "  ".
        return val && !val.allWhitespace
    }
}
