/*
 * Turns a Hybris platform into a named role and into instances of that role, by running Ant
 * targets against the platform. The role must be set up first. setup creates the role, runs the
 * base setup with the role switched on and records that this was done. build and every other
 * platform action run inside executeWithRole, which turns the role on before the action and off
 * after it. createInstance builds a RoleInstance with its own ports and properties. Setting up an
 * instance turns that instance on, writes its properties, builds the parent role if that has not
 * happened yet and runs the server target.
 */
package de.hybris.installer.platformplugin.platform

import groovy.transform.ToString
import org.gradle.api.Project

@ToString(includeSuper = true, includeFields = true)
class HybrisPlatformRole extends AbstractPlatform {
    /**
     * Set only by setup; build refuses to run until it is true.
     */
    private boolean setupDone
    /**
     * Set by build; instances read it through isBuildDone to avoid building the role twice.
     */
    private boolean buildDone
    /**
     * Gives each instance a unique suffix within this role.
     */
    private int instancesCounter = 0

    String roleName

    HybrisPlatformRole(final Project project) {
        super(project)
    }

    void roleName(final String roleName) {
        this.roleName = roleName
    }

    @Override
    void setup() {
        copyDriverJarIfNeeded()
        // The role is created with a clean config before the base setup fills it in.
        executeAntTarget("""createRole -Drole.name=$roleName -Dclean.config=true""")

        executeWithRole {
            super.setup()
            // Set inside the closure, so it stays false if the base setup throws.
            setupDone = true
        }
    }

    @Override
    void build() {
        if (!setupDone) {
            throw new IllegalStateException("Configuration for role is not persisted yet")
        }

        executeWithRole {
            // Builds only when the role is active, so the build uses the role's config.
            executeAntTarget("clean build")
            buildDone = true
        }
    }

    @Override
    void initialize() {
        executeWithRole {
            super.initialize()
        }
    }

    @Override
    void initializeTestSystem() {
        executeWithRole {
            super.initializeTestSystem()
        }
    }

    @Override
    void update() {
        executeWithRole {
            super.update()
        }
    }

    @Override
    void createProductionArtifacts() {
        executeWithRole {
            super.createProductionArtifacts()
        }
    }

    @Override
    void createProductionArtifacts(final String antArgs) {
        executeWithRole {
            super.createProductionArtifacts(antArgs)
        }
    }

    @Override
    void importImpexFromContent(final String content) {
        executeWithRole {
            super.importImpexFromContent(content)
        }
    }

    @Override
    void importImpexFromResource(final String resourcePath) {
        executeWithRole {
            super.importImpexFromResource(resourcePath)
        }
    }

    @Override
    void executeScriptFromContent(final String content, final String scriptType) {
        executeWithRole {
            super.executeScriptFromContent(content, scriptType)
        }
    }

    @Override
    void executeScriptFromResource(final String resourcePath) {
        executeWithRole {
            super.executeScriptFromResource(resourcePath)
        }
    }

    @Override
    void initialize(final String configFile) {
        executeWithRole {
            super.initialize(configFile)
        }
    }

    @Override
    void update(final String configFile) {
        executeWithRole {
            super.update(configFile)
        }
    }

    // Runs the action while this role is activated, deactivating it afterwards
    private void executeWithRole(final Closure action) {
        // activateRole runs inside the try, so deactivateRole still runs if activation itself
        // fails. It also runs if the action fails.
        try {
            activateRole()
            action.call()
        } finally {
            deactivateRole()
        }
    }

    private deactivateRole() {
        return executeAntTarget("""deactivateRole -Drole.name=$roleName""")
    }

    private activateRole() {
        return executeAntTarget("activateRole -Drole.name=$roleName")
    }

    @Override
    boolean isBuildDone() {
        return buildDone
    }

    @Override
    protected String getActiveConfigDir() {
        return "${getRoleDir()}/base/config"
    }

    String getRoleDir() {
        // Goes two levels up from the platform home, then into roles/<roleName>.
        return "${getPlatformHome()}/../../roles/$roleName"
    }

    /**
     * Configures the instance by sending the closure's calls to it. It does not set the instance
     * up; a separate call to setup on the instance does that.
     */
    RoleInstance createInstance(@DelegatesTo(RoleInstance) final Closure closure) {
        // The counter is read before it is incremented. For role "web", the first instance is
        // named web_0 and the next one web_1.
        def instance = new RoleInstance("${roleName}_${instancesCounter++}", this)
        closure.delegate = instance
        closure.call()
        return instance
    }

    @ToString(includeFields = true)
    class RoleInstance implements HybrisServer, ClusterSettings {
        private HybrisPlatformRole parent
        private PropertiesHandler propertiesHandler
        boolean debug
        String roleName
        String instanceName
        Integer httpPort
        Integer sslPort
        Integer ajpPort
        Integer jmxPort
        Integer jmxServerPort

        RoleInstance(final String instanceName, final HybrisPlatformRole parent) {
            this.parent = parent
            // Copied once here, so later changes to the parent's roleName do not reach an existing
            // instance.
            roleName = parent.roleName
            this.instanceName = instanceName
            propertiesHandler = new PropertiesHandler()
        }

        void httpPort(final int httpPort) {
            this.httpPort = httpPort
        }

        void sslPort(final int sslPort) {
            this.sslPort = sslPort
        }

        void ajpPort(final int ajpPort) {
            this.ajpPort = ajpPort
        }

        void jmxPort(final int jmxPort) {
            this.jmxPort = jmxPort
        }

        void jmxServerPort(final int jmxServerPort) {
            this.jmxServerPort = jmxServerPort
        }

        void localProperties(@DelegatesTo(PropertiesHandler) final Closure closure) {
            closure.delegate = propertiesHandler
            closure.call()
        }

        /**
         * Gives the five ports consecutive numbers in a fixed order. For example, 9001 gives http
         * 9001, ssl 9002, ajp 9003, jmx 9004 and jmxServer 9005.
         */
        void standardPortsFrom(int startingPort) {
            httpPort = startingPort
            sslPort = ++startingPort
            ajpPort = ++startingPort
            jmxPort = ++startingPort
            jmxServerPort = ++startingPort
        }

        void setup() {
            // Fails before any Ant target runs if a name or port was never set. The ports are
            // boxed Integers, so a port that was never assigned is null.
            validate()

            log(">>>> Creating role instance $instanceName")
            executeAntTarget("""createInstance -Drole.name=$roleName -Dinstance.name=$instanceName -Dhttp.port=$httpPort -Dssl.port=$sslPort -Dajp.port=$ajpPort -Djmx.port=$jmxPort -Djmx.server.port=$jmxServerPort""")

            try {
                activateRoleInstance()
                storeInstanceProperties()
                // The parent's build throws if the parent was never set up, so role setup must
                // come before instance setup.
                buildRoleIfNeeded()
                executeAntTarget("server")
            } catch (Throwable e) {
                // Deactivates the instance on any failure after creation and rethrows, so an
                // instance is not left active. This includes a failure in activation itself.
                deactivateRoleInstance()
                throw e
            }

            // On success the instance is also left inactive; the server hooks turn it on again
            // around a server start.
            deactivateRoleInstance()
        }

        void activateRoleInstance() {
            executeAntTarget("""activateInstance -Drole.name=${roleName} -Dinstance.name=${instanceName}""")
        }

        void deactivateRoleInstance() {
            executeAntTarget("""deactivateInstance -Drole.name=${roleName} -Dinstance.name=${instanceName}""")
        }

        protected void storeInstanceProperties() {
            // Hands the handler the path of the instance.properties file before storing it into
            // the same directory.
            propertiesHandler.customConfigInternal(getInstancePropsFile())
            propertiesHandler.store(getActiveConfigDir(), "instance.properties")
        }

        private String getInstancePropsFile() {
            return "${getActiveConfigDir()}/instance.properties"
        }

        private String getActiveConfigDir() {
            // roles/<roleName>/<instanceName>/config, built from the enclosing role's directory.
            return "${getRoleDir()}/${instanceName}/config"
        }

        private void buildRoleIfNeeded() {
            if (!parent.isBuildDone()) {
                parent.build()
            }
        }

        private void validate() {
            Objects.requireNonNull(roleName, "roleName is required for setting up role")
            Objects.requireNonNull(httpPort, "httpPort is required for setting up role")
            Objects.requireNonNull(sslPort, "sslPort is required for setting up role")
            Objects.requireNonNull(jmxPort, "jmxPort is required for setting up role")
            Objects.requireNonNull(ajpPort, "ajpPort is required for setting up role")
            Objects.requireNonNull(jmxServerPort, "jmxServerPort is required for setting up role")
        }

        @Override
        void preServerStartHook() {
            activateRoleInstance()
        }

        @Override
        void postServerStartHook() {
            deactivateRoleInstance()
        }

        @Override
        PropertiesHandler getPropertiesHandler() {
            return propertiesHandler
        }

        @Override
        String getPlatformHome() {
            parent.getPlatformHome()
        }
    }
}
