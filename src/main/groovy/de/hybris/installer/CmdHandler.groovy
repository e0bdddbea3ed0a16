/*
 * Prints plugin descriptions, then runs the command that CmdParser builds from the command-line
 * arguments as a child process. Descriptions come from plugins.conf in the parser's working
 * directory. If the parser returns null, or anything throws, usage help is printed and the JVM
 * exits with -1. A child that fails passes its exit code on as this process's exit code.
 */
package de.hybris.installer

import java.nio.file.Paths

import org.apache.commons.cli.HelpFormatter
import org.apache.commons.lang.SystemUtils

class CmdHandler {
    private static final HelpFormatter HELP_FORMATTER = new HelpFormatter()
    private static final int HELP_WIDTH = 110
    /**
     * Resolved once, when the class loads, from the JVM's current directory; the child process
     * runs there.
     */
    private static final String MY_HOME = Paths.get(".").toAbsolutePath().normalize().toString()

    private CmdParser parser = new CmdParser()

    public static void main(String ... args) {
        def handler = new CmdHandler()
        handler.execute(args)
    }

    private void execute(String ... args) {
        try {
            println "Installer plugins:"
            String installerWorkingDir = parser.getInstallerWorkingDir()
            def confFile = new File(installerWorkingDir + File.separator +"plugins.conf")
            // Only warns here; eachLine on the missing file then throws, so the catch prints help
            // and exits.
            if(!confFile.exists()) {
                println "plugins.conf file does not exist on path: " + installerWorkingDir
            }
            // marked lines carry the plugin description after the first colon
            confFile.eachLine { line ->
                if(line.startsWith("// **** ")) {
                    // "// **** a: b" prints " b"; with no colon, indexOf gives -1 and the whole
                    // line prints.
                    println line.substring(line.indexOf(":") + 1)
                }
            }
            println "  "
            String[] gradleArgs = parser.parse(args)
            if(gradleArgs != null) {
                runProcess(gradleArgs)
            } else {
                printHelp()
                System.exit(-1)
            }
        }catch(Exception e) {
            println "ERROR: ${e.getMessage()}"
            println "  "
            printHelp()
            System.exit(-1)
        }
    }

    private void runProcess(String ... gradleArgs) {
        ProcessBuilder pb = new ProcessBuilder()
        pb.directory(new File(MY_HOME))
        pb.command(gradleArgs)
        // Child output goes straight to this console, so waitFor cannot stall on an undrained
        // pipe.
        pb.inheritIO()
        Process proc = pb.start()
        int exitCode = proc.waitFor()
        if (exitCode != 0) {
            println "Problem with java process - finished with non-zero exit code (" + exitCode + ")"
            System.exit(exitCode)
        }
    }

    private void printHelp() {
        HELP_FORMATTER.printHelp(HELP_WIDTH, "${getInstallScriptName()} [options...]", "\noptions:", parser.options, getExampleUsage())
    }

    private getExampleUsage() {
        return """
Common examples:

-r <recipe_name>                Sets up system but leaves it uninitialized
-r <recipe_name> initialize     Initializes system
-r <recipe_name> start          Starts the hybris server
"""
    }

    private String getInstallScriptName() {
        // Only changes the script name shown in the usage line.
        return SystemUtils.IS_OS_WINDOWS ? "install.bat" : "install.sh"
    }

}
