/*
 * Drives a platform installation from a Gradle build: it gathers settings through DSL closures,
 * writes them into the platform's configuration, and then runs the platform's Ant targets. Each
 * DSL method sets one handler as the closure's delegate, so configuration calls inside the closure
 * land on that handler. setup() writes what the handlers collected into the config directory a
 * subclass supplies, build() compiles, and the remaining methods pass Ant commands through the
 * shared executor. The properties handler is shared by the database and media handlers, so their
 * settings are written out together with the local properties during setup.
 */
package de.hybris.installer.platformplugin.platform

import de.hybris.installer.platformplugin.HybrisAntExecutor

import groovy.transform.ToString

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import org.gradle.api.Project

@ToString(includeFields = true)
abstract class AbstractPlatform {
    /**
     * Derived from the platform home, e.g. a home of /opt/p gives /opt/p/lib/dbdriver.
     */
    protected Path dbDriverDir
    protected Project project
    protected HybrisAntExecutor antExecutor

    protected ExtensionsHandler extensionsHandler
    protected PropertiesHandler propertiesHandler

    protected DatabaseHandler databaseHandler
    protected MediaStorageHandler mediaStorageHandler
    protected ImpExHandler impExHandler
    protected ScriptingHandler scriptingHandler

    protected TestFrameworkHandler testFrameworkHandler
    protected TestFrameworkHandler webTestFrameworkHandler

    /**
     * These flags are set only after every step has succeeded, so a failed setup or build leaves
     * them false.
     */
    protected boolean setupDone = false
    protected boolean buildDone = false

    /**
     * Hooks run in the order they were registered, and each list may hold any number of them.
     */
    protected List<Closure> beforeSetup = []
    protected List<Closure> afterSetup = []
    protected List<Closure> beforeBuild = []
    protected List<Closure> afterBuild = []

    /**
     * getPlatformHome() reads project.platformHome, so the project field must be assigned before
     * the driver path and executor are built.
     */
    AbstractPlatform(Project project) {
        this.project = project
        this.dbDriverDir = Paths.get(getPlatformHome(), "lib", "dbdriver")

        //Init internal aggregates
        this.antExecutor = new HybrisAntExecutor(getPlatformHome())

        //Init setup "register" handlers
        this.propertiesHandler = new PropertiesHandler((String) project.customConfigDir)
        this.extensionsHandler = new ExtensionsHandler((String) project.customConfigDir)

        //Init dsl handlers
        this.databaseHandler = new DatabaseHandler(propertiesHandler)
        this.mediaStorageHandler = new MediaStorageHandler(propertiesHandler)
        this.impExHandler = new ImpExHandler(antExecutor)
        this.scriptingHandler = new ScriptingHandler(antExecutor)
    }

    /**
     * A null closure is skipped here and in mediaStorageSettings, while extensions and
     * localProperties call it without that check.
     */
    void dbSetup(@DelegatesTo(value = DatabaseHandler) Closure closure) {
        if (closure) {
            closure.delegate = databaseHandler
            closure.call()
        }
    }

    void mediaStorageSettings(@DelegatesTo(value = MediaStorageHandler) Closure closure) {
        if (closure) {
            closure.delegate = mediaStorageHandler
            closure.call()
        }
    }

    void extensions(@DelegatesTo(value = ExtensionsHandler) Closure closure) {
        closure.delegate = extensionsHandler
        closure.call()
    }

    void localProperties(@DelegatesTo(value = PropertiesHandler) Closure closure) {
        closure.delegate = propertiesHandler
        closure.call()
    }

    /**
     * The handler is created on first use and then kept, so repeated tests blocks configure the
     * same handler, and runTests only runs a suite when this has been called.
     */
    void tests(@DelegatesTo(value = TestFrameworkHandler) Closure closure) {
        if (!testFrameworkHandler) {
            testFrameworkHandler = new TestFrameworkHandler()
        }
        closure.delegate = testFrameworkHandler
        closure.call()
    }

    void webTests(@DelegatesTo(value = TestFrameworkHandler) Closure closure) {
        if (!webTestFrameworkHandler) {
            webTestFrameworkHandler = new TestFrameworkHandler()
        }
        closure.delegate = webTestFrameworkHandler
        closure.call()
    }

    boolean isSetupDone() {
        return setupDone
    }

    boolean isBuildDone() {
        return buildDone
    }

    /**
     * The driver jar is copied before the properties and extensions are written. The afterSetup
     * hooks are in finally, so they run even when a step throws, and the exception still
     * propagates.
     */
    void setup() {
        try {
            beforeSetup.each { it.call() }

            copyDriverJarIfNeeded()
            storeLocalProperties()
            storeLocalExtensions()

            setupDone = true
            log(">>>>>>>>>> Setting up platform properties/extensions ...... DONE")
        } finally {
            afterSetup.each { it.call() }
        }
    }

    void beforeSetup(Closure closure) {
        beforeSetup.add(closure)
    }

    void afterSetup(Closure closure) {
        afterSetup.add(closure)
    }

    /**
     * Runs 'clean all'; the afterBuild hooks run whether or not the target succeeds.
     */
    void build() {
        try {
            beforeBuild.each { it.call() }

            executeAntTarget('clean all')
            buildDone = true
            log(">>>>>>>>>> Building platform ...... DONE")
        } finally {
            afterBuild.each { it.call() }
        }
    }

    void beforeBuild(Closure closure) {
        beforeBuild.add(closure)
    }

    void afterBuild(Closure closure) {
        afterBuild.add(closure)
    }

    void initialize() {
        executeAntTarget('initialize')
        log(">>>>>>>>>> Initializing platform ...... DONE")
    }

    /**
     * The config file is appended to the Ant arguments without quoting.
     */
    void initialize(String configFile) {
        executeAntTarget("initialize -DconfigFile=" + configFile)
        log(">>>>>>>>>> Initializing platform (configFile: " + configFile + ") ...... DONE")
    }

    void initializeTestSystem() {
        executeAntTarget('yunitinit')
        log(">>>>>>>>>> Initializing platform for tests ...... DONE")
    }

    void update() {
        executeAntTarget('updatesystem')
        log(">>>>>>>>>> Updating platform ...... DONE")
    }

    void update(String configFile) {
        executeAntTarget("updatesystem -DconfigFile=" + configFile)
        log(">>>>>>>>>> Updating platform (configFile: " + configFile + ") ...... DONE")
    }

    void importImpexFromContent(String content) {
        impExHandler.importImpexFromContent(content)
    }

    void importImpexFromResource(String resourcePath) {
        impExHandler.importImpexFromResource(resourcePath)
    }

    void executeScriptFromContent(String content, String scriptType) {
        // valueOf needs the exact enum constant name and throws IllegalArgumentException for any
        // other string.
        def st = ScriptingHandler.ScriptType.valueOf(scriptType)
        scriptingHandler.executeScriptFromContent(content, st)
    }

    void executeScriptFromResource(String resourcePath) {
        scriptingHandler.executeScriptFromResource(resourcePath)
    }

    /**
     * Runs the plain suite first, then the web suite, each with the Ant options its handler built
     * up.
     */
    void runTests() {
        if (testFrameworkHandler) {
            executeAntTarget("alltests " + testFrameworkHandler.getAntOpts())
        }
        if (webTestFrameworkHandler) {
            executeAntTarget("allwebtests " + webTestFrameworkHandler.getAntOpts())
        }
    }

    /**
     * Copies only when no file of the same name is already in the driver directory, so an existing
     * jar with that name is kept.
     */
    protected void copyDriverJarIfNeeded() {
        Path driverJarPath = getDriverJarPath()
        if (driverJarPath) {
            Path dest = Paths.get(dbDriverDir.toString(), driverJarPath.getFileName().toString())
            if (!Files.exists(dest)) {
                Files.copy(driverJarPath, dest)
            }
        }
    }

    /**
     * The DSL setting wins over the DRIVER_JAR_PATH environment variable, and null is returned
     * when neither is set, which makes the copy a no-op.
     */
    private Path getDriverJarPath() {
        Path driverJarPath
        if (databaseHandler.getDriverJarPath()) {
            driverJarPath = databaseHandler.getDriverJarPath()
        } else if (System.getenv("DRIVER_JAR_PATH")) {
            driverJarPath = Paths.get(System.getenv("DRIVER_JAR_PATH"))
        }
        return driverJarPath
    }

    void executeAntTarget(String antArgs) {
        antExecutor.execute(antArgs)
    }

    void executeAntTarget(String antArgs, String antOpts) {
        antExecutor.execute(antArgs, antOpts)
    }

    void createProductionArtifacts() {
        executeAntTarget("production")
    }

    /**
     * E.g. passing "-Dfoo=bar" runs "production -Dfoo=bar".
     */
    void createProductionArtifacts(String antArgs) {
        executeAntTarget("production " + antArgs)
    }

    protected void storeLocalProperties() {
        propertiesHandler.store(getActiveConfigDir())
    }

    protected void storeLocalExtensions() {
        extensionsHandler.store(getActiveConfigDir())
    }

    String getPlatformHome() {
        return project.platformHome
    }

    /**
     * Subclasses return the directory where setup writes the local properties and extensions.
     */
    protected abstract getActiveConfigDir()

    /**
     * Prints to the console through the Gradle project.
     */
    void log(String message) {
        project.println(message)
    }
}
