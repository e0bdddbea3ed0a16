/*
 * Tests the installer's command-line front end by starting CmdHandler in its own JVM with the test
 * class path, pointed at a temporary installer folder that holds a plugins.conf and a gradlew
 * script. That script writes each argument it gets on its own line to args.txt and exits with
 * FAKE_EXIT, so a test can check both the Gradle command line the handler built and the exit code
 * it passes on. The last two tests run the install.sh in the working directory instead, with no
 * fake folder.
 */
package de.hybris.installer

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertTrue

/**
 * Runs the handler as the installer does, in its own JVM, with a fake gradlew that records its
 * arguments and exits with the code in FAKE_EXIT.
 */
class CmdHandlerTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so every test gets its own
     * args.txt.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    /**
     * This line must appear only when -i is given; the tests check it both ways.
     */
    private static final String INFO_LINE = 'Getting bamboo_planRepository_branchName env variable'

    /**
     * Stderr is merged into stdout, and all of the output is read before waitFor, so the child
     * cannot block on a full pipe. The result is a map with the keys exit and output.
     */
    private Map run(File workDir, String... args) {
        def command = ['java', '-cp', System.getProperty('java.class.path'), CmdHandler.name] + args.toList()
        def pb = new ProcessBuilder(command).redirectErrorStream(true)
        // Points the handler at the folder under test; with an empty folder the handler reports a
        // missing plugins.conf.
        pb.environment().put('INSTALLER_WORKING_DIR', workDir.absolutePath)
        // The gradlew script exits with this value, so a result of 3 shows the handler passed
        // Gradle's code on.
        pb.environment().put('FAKE_EXIT', '3')
        def process = pb.start()
        def output = process.inputStream.text
        return [exit: process.waitFor(), output: output]
    }

    private File installerDir() {
        File dir = temp.newFolder('installer')
        // The help text lists each plugin from this file, so the test expects ' demo description'
        // in the usage output.
        new File(dir, 'plugins.conf').text = '// **** demo-plugin: demo description\n'
        File gradlew = new File(dir, 'gradlew')
        // The loop writes one argument per line, so args.txt.readLines() equals the argument list.
        // The redirect truncates the file, so each call replaces what the previous call wrote.
        gradlew.text = '#!/bin/sh\nfor a in "$@"; do echo "$a"; done > "$(dirname "$0")/args.txt"\nexit $FAKE_EXIT\n'
        gradlew.setExecutable(true)
        return dir
    }

    @Test
    void helpAndNoArgumentsPrintUsageAndExitMinusOne() {
        File dir = installerDir()
        [[] as String[], ['-h'] as String[]].each { String[] args ->
            def result = run(dir, args)
            // 255 is the exit code -1 seen as an unsigned byte by the parent process.
            assertEquals(255, result.exit)
            assertTrue(result.output.contains(' demo description'))
            assertTrue(result.output.contains('usage: install.sh [options...]'))
        }
    }

    @Test
    void missingPluginsConfWarnsAndPrintsHelp() {
        def result = run(temp.newFolder('empty'), '-l')
        assertEquals(255, result.exit)
        assertTrue(result.output.contains('plugins.conf file does not exist on path'))
        assertTrue(result.output.contains('usage: install.sh'))
    }

    @Test
    void recipeTaskBuildsGradleCommandAndPassesExitCodeOn() {
        File dir = installerDir()
        // Traced: -r b2c becomes -p <dir>/recipes/b2c. -A a=1,b=2 becomes -Pa=1 -Pb=2. -P
        // some/../home is normalised to an absolute home path. -s, -i and -d become --stacktrace,
        // --info and --debug, and -L becomes -PlogToFile=true.
        def result = run(dir, '-r', 'b2c', 'initialize', '-A', 'a=1,b=2', '-P', 'some/../home', '-s', '-i', '-d', '-L')
        assertEquals(3, result.exit)
        assertTrue(result.output.contains('finished with non-zero exit code (3)'))
        // The relative path resolves against the test's working directory, which is where the
        // handler's JVM also runs.
        String home = new File('home').absolutePath
        assertEquals(['-p', "${dir.absolutePath}/recipes/b2c", 'initialize', '-Pa=1', '-Pb=2', "-PplatformHome=${home}",
                      '--stacktrace', '--info', '--debug', '-PlogToFile=true'].collect { it.toString() },
                new File(dir, 'args.txt').readLines())
    }

    @Test
    void tasksRecipeDefaultAndListCommands() {
        File dir = installerDir()
        run(dir, '-t', 'b2c')
        assertEquals(['-p', "${dir.absolutePath}/recipes/b2c", 'tasks', '--all'].collect { it.toString() }, new File(dir, 'args.txt').readLines())
        run(dir, '-r', 'b2c')
        // The task comes third, after -p and the recipe path; with no task given, setup is used.
        assertEquals('setup', new File(dir, 'args.txt').readLines()[2])
        run(dir, '-l')
        // Listing recipes runs quietly against the installer's own build.gradle instead of a
        // recipe folder.
        assertEquals(['-q', '-b', "${dir.absolutePath}/build.gradle", 'listRecipes'].collect { it.toString() }, new File(dir, 'args.txt').readLines())
    }

    @Test
    void installScriptListsRecipesAndTasksThroughGradleStandIn() {
        // Runs the real install.sh from the working directory; text is read before waitFor so the
        // pipe cannot fill.
        def list = ['./install.sh', '-l'].execute(null, new File('.'))
        def listOutput = list.text
        assertEquals(0, list.waitFor())
        assertTrue(listOutput.readLines().contains('modules'))

        def tasks = ['./install.sh', '-r', 'modules', 'tasks'].execute(null, new File('.'))
        def tasksOutput = tasks.text
        assertEquals(0, tasks.waitFor())
        assertTrue(tasksOutput.contains('setup - Fetches the git source'))
        // Without -i the recipe's info lines are held back.
        assertFalse(tasksOutput.contains(INFO_LINE))
    }

    @Test
    void infoOptionLetsTheRecipeLogInfoLines() {
        def tasks = ['./install.sh', '-r', 'modules', 'tasks', '-i'].execute(null, new File('.'))
        assertTrue(tasks.text.contains(INFO_LINE))
        assertEquals(0, tasks.waitFor())
    }
}
