/*
 * Configures and drives a platform installation from a Gradle project by running Ant targets.
 * Configuration closures are delegated to handler objects that collect settings for the database,
 * media storage, extensions, local properties and tests. setup() resets the config directory, runs
 * hooks and writes the collected properties and extensions into the active config directory.
 * build() copies database driver jars into lib/dbdriver and runs "clean all". Initialize, update,
 * test, production and code-generation calls each run one Ant target through a newly created
 * executor. Registered hooks run in registration order with this object as their delegate.
 */
package de.hybris.installer.platformplugin.platform

import de.hybris.installer.platformplugin.HybrisAntExecutor
import de.hybris.installer.platformplugin.util.PropertiesUtils

import groovy.transform.ToString

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import org.gradle.api.GradleException
import org.gradle.api.Project

@ToString(includeFields = true)
class HybrisPlatform implements HybrisServer, ClusterSettings {

    /**
     * Gradle project property used as a shortcut for the admin password; addAdminPasswordProperty
     * copies its value into PropertiesHandler.ADMIN_PASSWORD_PROPERTY.
     */
    static final String GRADLE_INIT_PASSWORD_PROPERTY = "initAdminPassword"

    /**
     * Read each time an executor is created, so antOpts(...) affects every later Ant run; the
     * executor given to configHandler in the constructor is built while this is still null.
     */
    protected String antOpts
    /**
     * Destination for copied driver jars: <platformHome>/lib/dbdriver.
     */
    protected Path dbDriverDir
    protected Project project

    protected ExtensionsHandler extensionsHandler
    protected PropertiesHandler propertiesHandler
    protected ConfigHandler configHandler
    protected DatabaseHandler databaseHandler
    protected MediaStorageHandler mediaStorageHandler
    /**
     * Created lazily by tests()/webTests(); while null, runTests skips that suite.
     */
    protected TestFrameworkHandler testFrameworkHandler
    protected TestFrameworkHandler webTestFrameworkHandler

    protected boolean setupDone = false
    protected boolean buildDone = false

    /**
     * Hook lists, filled by the same-named methods and run in insertion order by setup() and
     * build().
     */
    protected List<Closure> beforeSetup = new ArrayList<>()
    protected List<Closure> afterSetup = new ArrayList<>()

    protected List<Closure> beforeBuild = new ArrayList<>()
    protected List<Closure> afterBuild = new ArrayList<>()

    /**
     * propertiesHandler is created before the database and media handlers because both of them
     * write into that same instance.
     */
    HybrisPlatform(Project project) {
        this.project = project

        this.dbDriverDir = Paths.get(getPlatformHome(), "lib", "dbdriver")

        this.propertiesHandler = new PropertiesHandler((String) this.project.customConfigDir)
        this.extensionsHandler = new ExtensionsHandler((String) this.project.customConfigDir)

        this.configHandler = new ConfigHandler(this.project.platformConfig as String, getAntExecutor())
        this.databaseHandler = new DatabaseHandler(this.propertiesHandler)
        this.mediaStorageHandler = new MediaStorageHandler(this.propertiesHandler)
    }

    /**
     * Returns a new executor on every call; antOpts is passed only when it is non-null and
     * non-empty, because of Groovy truth.
     */
    private HybrisAntExecutor getAntExecutor() {
        if (this.antOpts) {
            return new HybrisAntExecutor(this.project.platformHome as String, antOpts)
        } else {
            return new HybrisAntExecutor(this.project.platformHome as String)
        }
    }

    private ImpExHandler getImpExHandler() {
        new ImpExHandler(getAntExecutor())
    }

    private ScriptingHandler getScriptingHandler() {
        new ScriptingHandler(getAntExecutor())
    }

    void antOpts(String antOpts) {
        this.antOpts = antOpts
    }

    /**
     * A null closure is ignored here and in mediaStorageSettings.
     */
    void dbSetup(@DelegatesTo(DatabaseHandler) Closure closure) {
        if (closure) {
            closure.delegate = this.databaseHandler
            closure.call()
        }
    }

    void mediaStorageSettings(@DelegatesTo(MediaStorageHandler) Closure closure) {
        if (closure) {
            closure.delegate = this.mediaStorageHandler
            closure.call()
        }
    }

    void extensions(@DelegatesTo(ExtensionsHandler) Closure closure) {
        closure.delegate = this.extensionsHandler
        closure.call()
    }

    void localProperties(@DelegatesTo(PropertiesHandler) Closure closure) {
        closure.delegate = this.propertiesHandler
        closure.call()
    }

    /**
     * Repeated calls reuse the same handler, so settings from several tests { } blocks accumulate;
     * webTests works the same way.
     */
    void tests(@DelegatesTo(TestFrameworkHandler) Closure closure) {
        if (!testFrameworkHandler) {
            this.testFrameworkHandler = new TestFrameworkHandler()
        }
        closure.delegate = this.testFrameworkHandler
        closure.call()
    }

    void webTests(@DelegatesTo(TestFrameworkHandler) Closure closure) {
        if (!webTestFrameworkHandler) {
            this.webTestFrameworkHandler = new TestFrameworkHandler()
        }
        closure.delegate = this.webTestFrameworkHandler
        closure.call()
    }

    boolean isSetupDone() {
        return setupDone
    }

    boolean isBuildDone() {
        return buildDone
    }

    /**
     * The config dir must exist before it is reset. beforeSetup hooks run after the reset but
     * before storing, so their property or extension changes are written out. setupDone is set
     * before the afterSetup hooks run.
     */
    void setup() {
        createConfigDirIfNotExist()
        resetConfig()
        beforeSetup.each { it.call() }
        storeLocalProperties()
        storeLocalExtensions()
        this.setupDone = true
        log(">>>>>>>>>> Setting up platform properties/extensions ...... DONE")
        afterSetup.each { it.call() }
    }

    /**
     * Setting the delegate to this lets hook bodies call platform methods unqualified.
     */
    void beforeSetup(Closure closure) {
        closure.delegate = this
        beforeSetup.add(closure)
    }

    void afterSetup(Closure closure) {
        closure.delegate = this
        afterSetup.add(closure)
    }

    /**
     * beforeBuild hooks run before drivers are copied, so they can still change the database
     * settings. buildDone is reached only if "clean all" returns without throwing.
     */
    void build() {
        beforeBuild.each { it.call() }
        copyDriverJarIfNeeded()
        executeAntTarget("clean all")
        buildDone = true
        log(">>>>>>>>>> Building platform ...... DONE")
        afterBuild.each { it.call() }
    }

    void beforeBuild(Closure closure) {
        closure.delegate = this
        beforeBuild.add(closure)
    }

    void afterBuild(Closure closure) {
        closure.delegate = this
        afterBuild.add(closure)
    }

    void initialize() {
        executeAntTarget("initialize")
        log(">>>>>>>>>> Initializing platform ...... DONE")
    }

    void initialize(File outputFile) {
        executeAntTarget(outputFile, "initialize")
        log(">>>>>>>>>> Initializing platform ...... DONE")
    }

    /**
     * The config file is passed to Ant as the configFile system property.
     */
    void initialize(String configFile) {
        executeAntTarget("initialize -DconfigFile=$configFile")
        log(">>>>>>>>>> Initializing platform (configFile: $configFile) ...... DONE")
    }

    void initializeTestSystem() {
        executeAntTarget("yunitinit")
        log(">>>>>>>>>> Initializing platform for tests ...... DONE")
    }

    void update() {
        executeAntTarget("updatesystem")
        log(">>>>>>>>>> Updating platform ...... DONE")
    }

    void update(File outputFile) {
        executeAntTarget(outputFile, "updatesystem")
        log(">>>>>>>>>> Updating platform ...... DONE")
    }

    void update(String configFile) {
        executeAntTarget("updatesystem -DconfigFile=$configFile")
        log(">>>>>>>>>> Updating platform (configFile: $configFile) ...... DONE")
    }

    void importImpexFromContent(String content) {
        getImpExHandler().importImpexFromContent(content)
    }

    void importImpexFromResource(String resourcePath) {
        getImpExHandler().importImpexFromResource(resourcePath)
    }

    /**
     * scriptType must match a ScriptType constant name exactly, otherwise valueOf throws
     * IllegalArgumentException.
     */
    void executeScriptFromContent(String content, String scriptType) {
        getScriptingHandler().executeScriptFromContent(content, ScriptingHandler.ScriptType.valueOf(scriptType))
    }

    void executeScriptFromResource(String resourcePath) {
        getScriptingHandler().executeScriptFromResource(resourcePath)
    }

    /**
     * Each suite runs only if its closure was configured; alltests runs before allwebtests.
     */
    void runTests() {
        if (testFrameworkHandler) {
            executeAntTarget("alltests ${testFrameworkHandler.getAntOpts()}")
        }
        if (webTestFrameworkHandler) {
            executeAntTarget("allwebtests ${webTestFrameworkHandler.getAntOpts()}")
        }
    }

    protected void copyDriverJarIfNeeded() {
        def driverJarPath = getDriverJarPath()
        if (driverJarPath) {
            copyCustomDriver(driverJarPath, this.dbDriverDir)
        }

        if (databaseHandler.driverJarPattern) {
            def directory = databaseHandler.driverJarPattern.get(0)
            def pattern = databaseHandler.driverJarPattern.get(1)

            def drivers = new FileNameFinder().getFileNames(directory, pattern)
            if (drivers.size() > 0) {
                drivers.each { copyCustomDriver(Paths.get(it), dbDriverDir) }
            }
        }
    }

    /**
     * The copy is skipped when the source is missing or a file of the same name is already in the
     * destination, so existing jars are never overwritten and repeated builds copy nothing new.
     */
    private void copyCustomDriver(Path driverPath, Path destPath) {
        def dest = Paths.get(destPath.toString(), driverPath.fileName.toString())
        if (Files.exists(driverPath) && !Files.exists(dest)) {
            Files.copy(driverPath, dest)
        }
    }

    /**
     * The handler's driverJarPath takes precedence over the DRIVER_JAR_PATH environment variable;
     * returns null when neither is set.
     */
    private Path getDriverJarPath() {
        Path driverJarPath = null
        if (databaseHandler.driverJarPath) {
            driverJarPath = databaseHandler.driverJarPath
        } else if (System.getenv("DRIVER_JAR_PATH")) {
            driverJarPath = Paths.get(System.getenv("DRIVER_JAR_PATH"))
        }
        return driverJarPath
    }

    /**
     * antArgs is one string holding the target and any -D arguments, for example "initialize
     * -DconfigFile=x"; the File variants hand an output file to the executor.
     */
    void executeAntTarget(String antArgs) {
        if (project.findProperty('logToFile') == 'true') {
            // -L: the build log is written under the recipe's logs folder.
            def logs = new File(project.projectDir, 'logs')
            logs.mkdirs()
            executeAntTarget(new File(logs, 'build.log'), antArgs)
        } else {
            getAntExecutor().execute(antArgs)
        }
    }

    void executeAntTarget(String antArgs, String antOpts) {
        getAntExecutor().execute(antArgs, antOpts)
    }

    void executeAntTarget(File outputFile, String antArgs) {
        getAntExecutor().execute(outputFile, antArgs)
    }

    void executeAntTarget(File outputFile, String antArgs, String antOpts) {
        getAntExecutor().execute(outputFile, antArgs, antOpts)
    }

    void createProductionArtifacts() {
        executeAntTarget("production")
    }

    /**
     * The extra arguments are appended after the target, for example "production -Dfoo=bar".
     */
    void createProductionArtifacts(String antArgs) {
        executeAntTarget("production $antArgs")
    }

    /**
     * The closure configures the handler first; any existing directory of the same extension name
     * is deleted before extgen runs, so generation starts from an empty location.
     */
    void createExtension(@DelegatesTo(CreateExtensionHandler) Closure closure) {
        def handler = new CreateExtensionHandler()
        closure.delegate = handler
        closure.call()
        removeExtensionDirIfExists(handler.extensionName)
        executeAntTarget("extgen ${handler.getAntOpts()}")
    }

    void executeModulegen(@DelegatesTo(ModuleGenHandler) Closure closure) {
        def handler = new ModuleGenHandler()
        closure.delegate = handler
        closure.call()
        removeExtensionDirIfExists(handler.moduleName)
        executeAntTarget("modulegen ${handler.getAntOpts()}")
    }

    private void removeExtensionDirIfExists(def extName) {
        // Resolved relative to the platform home. For example, platformHome /x/bin/platform and
        // name foo give /x/bin/platform/../custom/foo, that is /x/bin/custom/foo.
        def extDir = new File("${getPlatformHome()}/../custom/$extName")
        if (extDir.exists()) {
            extDir.deleteDir()
        }
    }

    void resetConfig() {
        configHandler.resetConfig()
    }

    void ensureAdminPasswordSet() {
        ensurePropertySet(PropertiesHandler.ADMIN_PASSWORD_PROPERTY)
    }

    /**
     * Passes if the properties handler has the property or if the environment variable derived by
     * PropertiesUtils exists at all, even with an empty value; otherwise it throws a
     * GradleException explaining both ways to supply the value.
     */
    void ensurePropertySet(String property) {
        Objects.requireNonNull(property, "Did you ask about null property?")
        if (!this.propertiesHandler.hasPropertySet(property) &&
                !hasEnvVariableSet(PropertiesUtils.convertPropertyToSystemEnvVariable(property))) {

            def msg = "\n" +
                    "********************************************************************************************************\n" +
                    "Either platform properties or system environment does not have the required property '$property' set.\n" +
                    "Please make sure to provide it in the recipe or in the system environment.\n" + "\n" +
                    "If you are running recipe using installer application you can set required property via option\n" +
                    "-A local_property:$property=property_value\n" + "\n" +
                    "If missing property is ${PropertiesHandler.ADMIN_PASSWORD_PROPERTY} then you can set it up using\n" +
                    "shortcut -A $GRADLE_INIT_PASSWORD_PROPERTY=admin_password\n" +
                    "********************************************************************************************************\n"
            throw new GradleException(msg)
        }
    }

    private boolean hasEnvVariableSet(String variable) {
        System.getenv(variable) != null
    }

    /**
     * Command-line properties and the admin password are added before storing. The latest
     * properties backup from configHandler is attached as an additional source just before the
     * write to the active config dir.
     */
    protected void storeLocalProperties() {
        addGenericCmdLineProperties()
        addAdminPasswordProperty()
        setAdditionalPropertiesSourceForPropertiesHandler()
        this.propertiesHandler.store(getActiveConfigDir())
    }

    private def setAdditionalPropertiesSourceForPropertiesHandler() {
        this.propertiesHandler.setAdditionalPropertiesSource(configHandler.getLatestPropertiesBackupFile())
    }

    // Project properties named "local_property:<name>" are stored as local property <name>
    private void addGenericCmdLineProperties() {
        this.project.getProperties().findAll { it.key.startsWith("local_property:") }
                .each {
                    // For example, key "local_property:db.url" splits into ["local_property",
                    // "db.url"] and stores db.url. A key such as "local_property:a:b" splits into
                    // three parts and is skipped.
                    def splitted = it.key.split(":")
                    if (splitted.size() == 2) {
                        this.propertiesHandler.property(splitted[1] as String, it.value as String)
                    }
                }
    }

    private void addAdminPasswordProperty() {
        if (this.project.hasProperty(GRADLE_INIT_PASSWORD_PROPERTY)) {
            // Only runs when the project defines initAdminPassword; the value is passed on as the
            // raw project property object.
            this.propertiesHandler.property(PropertiesHandler.ADMIN_PASSWORD_PROPERTY, this.project.getProperties().get(GRADLE_INIT_PASSWORD_PROPERTY))
        }
    }

    protected void storeLocalExtensions() {
        extensionsHandler.store(getActiveConfigDir())
    }

    @Override
    String getPlatformHome() {
        this.project.platformHome
    }

    void log(String message) {
        project.println(message)
    }

    void createConfigDirIfNotExist() {
        this.configHandler.createConfigDirIfNotExist()
    }

    /**
     * The same directory handed to ConfigHandler in the constructor, so local properties and
     * extensions are written where the config handler creates and resets the config dir.
     */
    protected String getActiveConfigDir() {
        this.project.platformConfig
    }

    @Override
    PropertiesHandler getPropertiesHandler() {
        propertiesHandler
    }
}
