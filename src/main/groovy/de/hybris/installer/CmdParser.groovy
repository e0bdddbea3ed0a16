/*
 * Turns the installer's command-line arguments into a Gradle wrapper command line, as an array of
 * strings for the caller to run. The constructor registers the option set that parse reads through
 * a PosixParser. parse then picks one base command, which can list tasks, run a recipe task or
 * list recipes. It then appends extra Gradle arguments built by the static helpers. Every path
 * comes from the INSTALLER_WORKING_DIR environment variable.
 */
package de.hybris.installer

import java.nio.file.Paths

import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.CommandLineParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.PosixParser
import org.apache.commons.lang.SystemUtils

class CmdParser {

    /**
     * Built once by the constructor and reused by each parse call; the short and long names here
     * are the keys that parse and the helpers query.
     */
    Options options

    CmdParser(){
        options = new Options()
        options.addOption("h", "help", false, "print help")
        options.addOption("l", "list-recipes", false, "list all available recipes")
        options.addOption("t", "tasks", true, 'list all tasks in recipe named <arg>')
        options.addOption("r", "recipe", true, 'executes default "setup" task in recipe named <arg>')
        options.addOption("P", "platform-home", true, 'sets platform home to <arg> directory')
        options.addOption('L', "build-log", false, 'write build log into a file located under "logs" folder')
        options.addOption("A", "additional-parameters", true, 'pass additional parameters to the recipe')
        options.addOption("s", "stacktrace", false, 'print out the stacktrace for all exceptions')
        options.addOption("d", "debug", false, 'set Gradle log level to debug')
        options.addOption("i", "info", false, 'set Gradle log level to info')
    }

    /**
     * Parses the array of arguments and returns the command to be executed
     * @param args - command line tool parameters
     * @return an array of Strings representing a complete command do be executed, or null when help is requested
     */
    String[] parse(String... args){
        // Arguments are parsed before the empty check, so an unknown option fails here even when
        // help would follow.
        CommandLineParser parser = new PosixParser()
        def line = parser.parse(options, args)
        def result = []

        if (args.length == 0 || line.hasOption('h') ){
           return null
        }

        // The checks run in a fixed order: tasks wins over recipe, and recipe wins over
        // list-recipes. With none of these options the result stays an empty list.
        if (line.hasOption('t')){
            def recipeName = line.getOptionValue('tasks')
            result = recipeName ? [getGradlewCmd(), "-p", "${getRecipesDir()}${recipeName}", "tasks", "--all"] : null
        } else if (line.hasOption('r')){
            def recipeName = line.getOptionValue('recipe')
            // The first argument left over after the options names the task. For example, "-r
            // myrecipe clean" runs "clean", while "-r myrecipe" falls back to "setup".
            def taskName = line.argList.isEmpty() ? null : line.argList.get(0)
            if (taskName) {
                // getRecipesDir ends with a separator, so with INSTALLER_WORKING_DIR=/opt/inst and
                // recipe "b2c" the project dir is /opt/inst/recipes/b2c.
                result = [getGradlewCmd(), "-p", "${getRecipesDir()}${recipeName}", taskName]
            } else {
                result = [getGradlewCmd(), "-p", "${getRecipesDir()}${recipeName}", "setup"]
            }
        } else if (line.hasOption('l')){
            result = [getGradlewCmd(), "-q", "-b", "${getInstallerWorkingDir()}/build.gradle", "listRecipes"]
        }

        if (line.hasOption('A')){ //pass addition params to gradle
            def parameters = line.getOptionValue('additional-parameters')
            if (parameters) {
                // Each comma-separated item becomes a Gradle project property, so "-A a=1,b=2"
                // adds "-Pa=1" and "-Pb=2".
                parameters = parameters.split(',')
                parameters.each { result.add("-P" + it) }
            }
        }

        // The appended order is base command, -A properties, platform home, Gradle flags, then the
        // log flag.
        result.addAll(getPlatformPluginSpecificOptions(line))
        result.addAll(getGradleSpecifcOptions(line))
        if (line.hasOption('L')){ //pass log file flag to gradle
            result.add("-PlogToFile=true")
        }

        return result
    }

    /**
     * Parses command line arguments and resturns options specific for the installer-plugin
     * @param line - CommandLine instance representing commmand line params
     * @return an array of Strings that could be passed to the Gradle runtime
     */
    static String[] getPlatformPluginSpecificOptions(CommandLine line){
        def result = null

        if (line.hasOption('platform-home')){
            // A relative path is resolved against the JVM's current directory and cleaned of "."
            // and ".." segments. For example, "../hybris" run from /home/u/inst gives
            // /home/u/hybris.
            def platformHomePath = Paths.get(line.getOptionValue('platform-home')).toAbsolutePath().normalize().toString()
            result = ["-PplatformHome=${platformHomePath}"]
        } else {
            result = []
        }

        return result
    }

    /**
     * Parses command line arguments and returns options for given for the Gradle itself.
     * @param line - CommandLine instance representing commmand line params
     * @return an array of Strings that could be passed to the Gradle runtime
     */
    static String[] getGradleSpecifcOptions(CommandLine line){
        def result = []

        // The flags come out in the order stacktrace, info, debug, whatever order the user typed
        // them.
        if (line.hasOption('stacktrace')){
            result << '--stacktrace'
        }
        if (line.hasOption('info')){
            result << '--info'
        }
        if (line.hasOption('debug')){
            result << '--debug'
        }

        return result
    }

    /**
     * Detects type of OS installer is currently running on and returns platform specific command to launch Gradle.
     * @return Gradle launching command
     */
    static String getGradlewCmd() {
        return SystemUtils.IS_OS_WINDOWS ? "${getInstallerWorkingDir()}${File.separator}gradlew.bat" : "${getInstallerWorkingDir()}${File.separator}gradlew"
    }

    static String getRecipesDir() {
        return "${getInstallerWorkingDir()}${File.separator}recipes${File.separator}"
    }

    static String getInstallerWorkingDir(){
        // The environment must define this variable; every path built above is interpolated from
        // it.
        return System.getenv ('INSTALLER_WORKING_DIR')
    }

}
