/*
 * Tests the coreplus plugin's factories against a local stub init-app server and an in-memory
 * HSQLDB database. It covers a Maven clean install in a work dir, the console POSTs with their
 * form fields, and how failed POSTs are retried and collected. It also covers how the console URL
 * is built from arguments and project properties, and DDL generation from domain XML files. Every
 * test gets a fresh recipe project with the plugin applied, and a stub server on a free port that
 * records each request and is stopped after the test.
 */
package de.hybris.installer.plugin

import de.hybris.installer.plugin.appinit.MultipleFailureException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.InitAppServer

import java.sql.DriverManager

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertTrue
import static org.junit.Assert.fail

class CoreplusPluginTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    Project project
    InitAppServer server

    @Before
    void applyPlugin() {
        // The project folder is named recipe inside the test's temporary folder.
        project = ProjectBuilder.builder().withProjectDir(temp.newFolder('recipe')).build()
        project.pluginManager.apply(CoreplusPlugin)
        // Port 0 picks a free port, and host is built from it so that every init-app POST reaches
        // the stub.
        server = new InitAppServer().start(0)
        project.ext.host = "http://localhost:${server.port}".toString()
        project.ext.contextRoot = 'shop'
        project.ext.tenant = 'master'
        // tenants feeds createTenants and removeTenants, while aggregationTenants feeds only
        // recalculateAggregations, as the expected forms below show.
        project.ext.tenants = 't1,t2'
        project.ext.aggregationTenants = 't1'
        project.ext.importResourceUrl = 'file:data.impex'
    }

    @After
    void stopServer() {
        server.stop()
    }

    @Test
    void cleanInstallRunsMavenInTheWorkDir() {
        File workDir = temp.newFolder('work')
        new File(workDir, 'app').mkdirs()
        // A pom-packaged project with no sources, so the Maven install has nothing to compile and
        // only installs the pom.
        new File(workDir, 'app/pom.xml').text = '''<project><modelVersion>4.0.0</modelVersion><groupId>installer.test</groupId>
            <artifactId>coreplus-app</artifactId><version>1.0</version><packaging>pom</packaging></project>'''
        // This is the real local Maven repository of the user. Deleting the pom first makes the
        // final assert prove that this run installed it.
        File repo = new File(System.getProperty('user.home'), '.m2/repository')
        File installed = new File(repo, 'installer/test/coreplus-app/1.0/coreplus-app-1.0.pom')
        installed.delete()
        project.ext.workDir = workDir.absolutePath
        project.ext.mavenRepoLocal = repo.absolutePath
        // The empty closure keeps the default task settings; cleanInstall runs in workDir/app.
        project.hybrisCoreplusFactory.createCoreplusTasks {}.cleanInstall('app')
        assertTrue(installed.exists())
    }

    @Test
    void initActionsPostTheirForms() {
        def initApp = project.hybrisCoreplusFactory.createCoreplusInitApp()
        initApp.initializeSchema()
        initApp.initializeSystem()
        initApp.createTenants()
        initApp.removeTenants()
        initApp.recalculateAggregations([aggregationClasses: 'Product'])
        initApp.loadProjectData()
        // A null first argument leaves the URL to the project's importResourceUrl, and true
        // becomes incremental 'true' in the form. The result starts with the console's main URL.
        def result = initApp.importResource(null, true)
        assertEquals("http://localhost:${server.port}/shop/init-app-web/console/main".toString(), result[0])
        String console = '/shop/init-app-web/console/'
        // One POST per call, in call order. initializeSystem sends an empty form, initializeSchema
        // sends projectData 'false', and recalculateAggregations takes its classes from the
        // aggregationClasses argument.
        assertEquals([
                [method: 'POST', path: console + 'initializeSchema', form: [tenant: 'master', projectData: 'false']],
                [method: 'POST', path: console + 'initializeSystem', form: [:]],
                [method: 'POST', path: console + 'createTenants', form: [tenants: 't1,t2']],
                [method: 'POST', path: console + 'removeTenants', form: [tenants: 't1,t2']],
                [method: 'POST', path: console + 'recalculateAggregations', form: [tenants: 't1', classes: 'Product']],
                [method: 'POST', path: console + 'loadProjectData', form: [tenant: 'master']],
                [method: 'POST', path: console + 'importResource', form: [tenant: 'master', url: 'file:data.impex', incremental: 'true', ignoreErrors: 'false']],
        ], server.requests)
    }

    @Test
    void failedPostsAreRetriedThenCollected() {
        def initApp = project.hybrisCoreplusFactory.createCoreplusInitApp()
        // The stub fails its first request, and one retry succeeds, so two requests arrive and no
        // exception is thrown.
        server.failures = 1
        initApp.initializeSystem([initializationTimeout: 1])
        assertEquals(2, server.requests.size())

        // Both attempts fail, so the two failures are collected into one MultipleFailureException
        // instead of the first being thrown.
        server.failures = 2
        try {
            initApp.initializeSystem([initializationTimeout: 1])
            fail()
        } catch (MultipleFailureException e) {
            assertEquals(2, e.exceptions.size())
        }
    }

    @Test
    void recipeReadsATimeoutGivenAsStringAsANumber() {
        project.ext.initializationTimeout = '1'
        // Applies the real recipe script by a path relative to the working directory, so the test
        // must run from the project root. The timeout is set as the string '1' and must behave
        // like the number 1 of the test above.
        project.apply(from: new File('installer/recipes/coreplus/build.gradle').absolutePath)
        server.failures = 2
        try {
            // Runs the task's actions directly, without Gradle's task execution, so their
            // exception reaches the test unwrapped.
            project.tasks.initializeSystem.actions.each { it.execute(project.tasks.initializeSystem) }
            fail()
        } catch (MultipleFailureException e) {
            assertEquals(2, e.exceptions.size())
        }
    }

    @Test
    void contextPropertiesComeBeforeProjectAndOptionalOnesDefault() {
        def initApp = project.hybrisCoreplusFactory.createCoreplusInitApp()
        // Values in the argument map win over the project's host and contextRoot.
        assertEquals('http://other/cr/init-app-web/console/main', initApp.getAppInitUrl([host: 'http://other', contextRoot: 'cr']))
        Project bare = ProjectBuilder.builder().withProjectDir(temp.newFolder('bare')).build()
        bare.pluginManager.apply(CoreplusPlugin)
        try {
            bare.hybrisCoreplusFactory.createCoreplusInitApp().getAppInitUrl([:])
            fail()
        } catch (MissingPropertyException e) {
            assertTrue(e.message.contains('contextRoot'))
        }
        bare.ext.contextRoot = 'cr'
        assertEquals('http://localhost:8080/cr/init-app-web/console/main', bare.hybrisCoreplusFactory.createCoreplusInitApp().getAppInitUrl([:]))
    }

    /**
     * Two extensions, catalog and order, each with a *-domain.xml. Product has a Double price and
     * a localized name, and Cart has an int total.
     */
    private File domains() {
        File input = temp.newFolder('extensions')
        new File(input, 'catalog').mkdirs()
        new File(input, 'catalog/catalog-domain.xml').text = '''<types>
            <type code="Product"><attribute name="code"/><attribute name="price" type="java.lang.Double"/><attribute name="name" localized="true"/></type>
            </types>'''
        new File(input, 'order/order-domain.xml').with { parentFile.mkdirs(); text = '<types><type code="Cart"><attribute name="total" type="int"/></type></types>' }
        return input
    }

    @Test
    void createDropDdlIsWrittenForTheDatabaseType() {
        project.ext.inputFolder = domains().absolutePath
        // The file name joins the prefix 'shop' and the database type, hsqldb here.
        project.ddlGenerationTasksFactory.createDdlGenerationTasks { filePrefix = 'shop' }.createDrop()
        String ddl = new File(project.buildDir, 'ddl/create_drop_shop_hsqldb.sql').text
                // Attribute columns get the p_ prefix, and Product's localized name goes into a
                // separate table named productlp.
                assertTrue(ddl.contains('p_price DOUBLE'))
        assertTrue(ddl.contains('CREATE TABLE productlp'))
        assertTrue(ddl.contains('CREATE TABLE cart'))
    }

    @Test
    void updateDdlAltersTheLiveDatabase() {
        String url = 'jdbc:hsqldb:mem:coreplus'
        def connection = DriverManager.getConnection(url, 'SA', '')
        // The live table has only its PK, so the update must add just the missing total column.
        connection.createStatement().execute('CREATE SCHEMA SA AUTHORIZATION DBA')
        connection.createStatement().execute('CREATE TABLE SA.cart (PK BIGINT NOT NULL PRIMARY KEY)')
        project.ext.inputFolder = domains().absolutePath
        // Limits generation to the order extension, so Cart is updated and no product table
        // appears.
        project.ext.extensionsOnly = 'order'
        project.ddlGenerationTasksFactory.createDdlGenerationTasks {
            jdbcConnectionUrl = url; schemaName = 'SA'; password = ''; datasourceClassName = 'org.hsqldb.jdbc.JDBCDataSource'
        }.update()
        connection.close()
        String ddl = new File(project.buildDir, 'ddl/update_ddl_hsqldb.sql').text
        // Whitespace is collapsed because the statement may be split over lines, and the whole DDL
        // is the failure message.
        assertTrue(ddl, ddl.replaceAll(/\s+/, ' ').contains('ALTER TABLE CART ADD COLUMN p_total INTEGER'))
        assertFalse(ddl.contains('product'))
    }

    @Test
    void onlyAndExcludedExtensionsTogetherAreRefused() {
        project.ext.inputFolder = domains().absolutePath
        project.ext.extensionsOnly = 'order'
        project.ext.extensionsExcluded = 'catalog'
        try {
            // Setting both extensionsOnly and extensionsExcluded must fail with a message saying
            // "not both".
            project.ddlGenerationTasksFactory.createDdlGenerationTasks().createDrop()
            fail()
        } catch (RuntimeException e) {
            assertTrue(e.message.contains('not both'))
        }
    }
}
