/*
 * Runs the real hsqldb recipe through installer/gradlew against a copy of stubs/platformhome, with
 * hsqldbPort set to a free port. startHsqldb followed by setup must leave a server that accepts
 * SQL, write db.url and db.driver to local.properties, and record the URL in the pid file.
 * stopHsqldb must remove that file and close the port. The second test checks that
 * killProcessByName ends a process matched by its command line.
 */
package de.hybris.installer.platformplugin.hsqldb

import de.hybris.installer.platformplugin.util.HybrisPluginUtils
import groovy.sql.Sql
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse

/**
 * Runs the hsqldb recipe through the Gradle stand-in, whose class loader takes the driver jar that
 * HybrisHsqldb adds, as Gradle's does.
 */
class HybrisHsqldbTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    @Test
    void recipeStartsTheDatabaseForThePlatformAndStopsIt() {
        File home = temp.newFolder('home')
        assertEquals(0, ['cp', '-r', 'stubs/platformhome/.', home.path].execute().waitFor())
        File recipe = temp.newFolder('recipe')
        new File(recipe, 'build.gradle').text = new File('installer/recipes/hsqldb/build.gradle').text
        // Binding port 0 and closing the socket at once yields a port number that the recipe then
        // uses.
        int port = new ServerSocket(0).withCloseable { it.localPort }
        // Each call runs gradlew on the recipe folder with platformHome and the port, streams its
        // output, and requires exit code 0.
        def gradlew = { String... tasks ->
            def process = (['installer/gradlew', '-p', recipe.path, "-PplatformHome=${home}/hybris/bin/platform",
                            "-PhsqldbPort=${port}"] + tasks.toList()).execute()
            process.consumeProcessOutput(System.out, System.err)
            assertEquals(0, process.waitFor())
        }
        // A pid file left by a server that is gone: the start kills nothing and starts a new one.
        new File(recipe, 'work/hsqldb').mkdirs()
        // The file holds the URL that the new server will also record.
        new File(recipe, 'work/hsqldb/pid.txt').text = "jdbc:hsqldb:hsql://localhost:${port}/platform\n"
        gradlew('startHsqldb', 'setup')
        String url = "jdbc:hsqldb:hsql://localhost:${port}/platform"
        try {
            // HSQLDB's default SA user with an empty password. The create, insert and select round
            // trip shows the server accepts writes.
            Sql.withInstance(url, 'SA', '') { Sql sql ->
                sql.execute('create table items (code varchar(10))')
                sql.execute('insert into items values (?)', ['p1'])
                assertEquals('p1', sql.firstRow('select code from items').code)
            }
            def local = new Properties()
            new File(home, 'hybris/config/local.properties').withReader { local.load(it) }
            assertEquals(url, local['db.url'])
            assertEquals('org.hsqldb.jdbc.JDBCDriver', local['db.driver'])
            // After the start, the pid file holds exactly one line: the URL.
            assertEquals([url], new File(recipe, 'work/hsqldb/pid.txt').readLines())
        } finally {
            // Stopping in finally keeps the server from outliving a failed assertion.
            gradlew('stopHsqldb')
        }
        assertFalse(new File(recipe, 'work/hsqldb/pid.txt').exists())
        boolean open = true
        // Up to 50 tries 100 ms apart, about five seconds, for the port to close. A successful
        // connect means it is still open.
        for (int i = 0; i < 50 && open; i++) {
            try {
                new Socket('localhost', port).close()
                sleep(100)
            } catch (IOException ignored) {
                open = false
            }
        }
        assertFalse(open)
    }

    @Test
    void killByNameEndsTheNamedProcessWithoutEndingItself() {
        ProjectBuilder.builder().withProjectDir(temp.newFolder()).build()
        Process sleeper = ['sleep', '3217'].execute()
        HybrisPluginUtils.killProcessByName('sleep 3217')
        // 137 is 128 plus 9, the status of a process ended by SIGKILL.
        assertEquals(137, sleeper.waitFor())
    }
}
