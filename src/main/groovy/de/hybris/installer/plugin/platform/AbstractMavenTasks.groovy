/*
 * Provides a base for installer tasks that run Maven builds through an executor object held in
 * mvnExecutor, using paths supplied by the inherited environment. Construction creates the work
 * directory and a default HybrisMavenExecutor rooted there, so every later Maven call runs against
 * a folder that already exists. The public task methods build Maven argument strings that always
 * pin the local repository via getMavenRepoLocal(), then hand them to one of the two
 * executeMavenTask overloads. Progress is reported through log, which prints on the Gradle
 * project.
 */
package de.hybris.installer.plugin.platform

import de.hybris.installer.plugin.Environment
import de.hybris.installer.plugin.HybrisMavenExecutor

import groovy.transform.ToString

import org.gradle.api.Project

/**
 * Base class for tasks that run maven goals.
 *
 */
@ToString(includeFields = true)
abstract class AbstractMavenTasks extends Environment {

    protected Project project

    /**
     * Untyped, so any object answering execute(args) and execute(dir, args, opts) can be supplied
     * through the two-argument constructor.
     */
    protected def mvnExecutor

    /**
     * Constructs new maven tasks with the given maven executor.
     * @param project reference to the current gradle project.
     */
    AbstractMavenTasks(Project project, mvnExecutor) {
        // Chaining runs the full setup first, so the work directory is still created and a default
        // executor is built, then replaced on the next line.
        this(project)
        this.mvnExecutor = mvnExecutor
    }

    /**
     * Constructs new maven tasks.
     * @param project reference to the current gradle project.
     */
    AbstractMavenTasks(Project project) {
        // The superclass must be initialised before getWorkDir and getMavenHome are called below.
        super(project)
        this.project = project

        def workDir = getWorkDir()
        // The directory must exist before the executor is given it as its working folder; this
        // throws if a plain file already has that name.
        createDirIfNotExists(workDir)
        mvnExecutor = new HybrisMavenExecutor(getMavenHome(), workDir)
    }

    /**
     * Executes maven clean install
     */
    String cleanInstall() {
        // Runs in the executor's default folder, unlike the overload below, which targets pomDir
        // with the default Maven options.
        def result = executeMavenTask("clean install -Dmaven.repo.local=${getMavenRepoLocal()}")

        log(">>>>>>>>>> Building core-plus applications ...... DONE")

        return result
    }

    String cleanInstall(String pomDir) {
        log(">>>>>>>>>> Executing core-plus clean install task in the folder " + pomDir + " ...")

        def result = executeMavenTask(pomDir, "clean install -Dmaven.repo.local=${getMavenRepoLocal()}", HybrisMavenExecutor.DEFAULT_MAVEN_OPTS)

        log(">>>>>>>>>> Executing core-plus clean install task in the folder " + pomDir + " ...... DONE")

        return result
    }

    def archetypeCreate(String groupId, String artifactId) {
        log(">>>>>>>>>> Execution core-plus maven archetype:create task ...")

        // For groupId "com.acme" and artifactId "shop" this runs "archetype:generate
        // -DarchetypeArtifactId=maven-archetype-quickstart -DgroupId=com.acme -DartifactId=shop
        // -Dmaven.repo.local=…"; the executor's output is discarded and null returned.
        executeMavenTask("archetype:generate -DarchetypeArtifactId=maven-archetype-quickstart -DgroupId=" + groupId +
                " -DartifactId=" + artifactId + " -Dmaven.repo.local=${getMavenRepoLocal()}")

        log(">>>>>>>>>> Execution core-plus maven archetype:create task ...... DONE")

        return null
    }

    def archetypeGenerate(String archetypeGroupId, String archetypeArtifactId, String archetypeVersion, String groupId, String artifactId, String version) {
        log(">>>>>>>>>> Execution core-plus maven archetype:generate task ...")

        executeMavenTask("archetype:generate -DgroupId=" + groupId + " -DartifactId=" + artifactId +
                " -Dversion=" + version + " -DarchetypeGroupId=" + archetypeGroupId +
                " -DarchetypeArtifactId=" + archetypeArtifactId + " -DarchetypeVersion=" + archetypeVersion +
                " -Dmaven.repo.local=${getMavenRepoLocal()} -DinteractiveMode=false")

        log(">>>>>>>>>> Execution core-plus maven archetype:generate task ...... DONE")

        return null
    }

    /**
     * Executes the maven task as defined by the provided arguments, in the maven folder
     */
    String executeMavenTask(String mvnArgs) {
        return mvnExecutor.execute(mvnArgs)
    }

    /**
     * Executes the maven task as defined by the provided arguments, in the specified folder
     */
    String executeMavenTask(String pomDir, String mvnArgs, String mvnOpts) {
        return mvnExecutor.execute(pomDir, mvnArgs, mvnOpts)
    }

    /**
     * Logs the message.
     * @param message the message to be logged.
     */
    void log(String message) {
        project.println(message)
    }

    /**
     * Delete the specified dir in the working folder
     */
    public void deleteDir(String dirName) {
        // The path is resolved under the work directory; nothing happens if it is missing or is a
        // regular file.
        def dir = new File(getWorkDir() + "/" + dirName)
        if (dir.exists() && dir.isDirectory()) {
            dir.deleteDir()
        }
    }

    /**
     * Creates directory if not exists, fails if a file with that name already exists
     * @param dirName name of the directory to be created
     */
    private void createDirIfNotExists(String dirName) {
        // A null or empty name is skipped by Groovy truth, so no directory is made and no error is
        // raised.
        if(dirName) {
            File dir = new File(dirName)
            if(!dir.exists()) {
                // Creates any missing parent directories as well.
                dir.mkdirs()
            }
            else if(!dir.isDirectory()) {
                String message = "'" + dirName + "' already exists and is a file. Must be directory"
                log(message)
                throw new RuntimeException(message)
            }
        }
    }

}
