/*
 * Builds and runs an Ant command line for a platform home directory that contains a bundled
 * apache-ant directory. A call first goes through yant, which picks the Windows or Unix builder.
 * The builder finds the Ant directory, sets ANT_OPTS, PLATFORM_HOME, ANT_HOME and PATH in one
 * chained shell line, and ends it with "ant" plus the caller's arguments. The execute variants
 * hand that command array, with platformHome, to the matching HybrisPluginUtils runner: console
 * output, silent, or teed to a file.
 */
package de.hybris.installer.platformplugin

import de.hybris.installer.platformplugin.util.HybrisPluginUtils

/**
 * Executes an ant process with specified ant arguments.
 */
class HybrisAntExecutor {

    /**
     * Passed to the JVM through ANT_OPTS whenever a caller gives no options of its own.
     */
    private final static String DEFAULT_ANT_OPTS = "-Xmx2g -Dfile.encoding=UTF-8 " +
            "-Dpolyglot.js.nashorn-compat=true -Dpolyglot.engine.WarnInterpreterOnly=false " +
            "--add-exports java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED " +
            "--add-exports java.xml/com.sun.org.apache.xpath.internal.objects=ALL-UNNAMED"
    private final static String APACHE_ANT_DIR_NAME = "apache-ant"
    private String platformHome
    private String customAntOpts

    HybrisAntExecutor(String platformHome, String customAntOpts = DEFAULT_ANT_OPTS) {
        this.platformHome = platformHome
        this.customAntOpts = customAntOpts
    }

    /**
     * The default is read from customAntOpts at each call, so it follows whatever the constructor
     * stored.
     */
    def yant = { String antArgs, String antOpts = customAntOpts ->
        HybrisPluginUtils.isWindowsOs() ? getWindowsAntCmd(antArgs, antOpts) : getUnixAntCmd(antArgs, antOpts)
    }

    /**
     * Executes a ant process which will print all the process outputs to console.
     */
    def execute(String antArgs, String antOpts = customAntOpts) {
        HybrisPluginUtils.runProcess(platformHome, yant(antArgs, antOpts))
    }

    /**
     * Executes a ant process which will not print any process outputs to console.
     */
    def executeSilently(String antArgs, String antOpts) {
        // Unlike execute, there is no default here, so callers must supply Ant options.
        HybrisPluginUtils.runProcessSilently(platformHome, yant(antArgs, antOpts))
    }

    /**
     * Executes a ant process and tees its output to the given file.
     */
    def execute(File outputFile, String antArgs) {
        HybrisPluginUtils.runProcessAndTeeOutputToFile(outputFile, platformHome, yant(antArgs, customAntOpts))
    }

    /**
     * Executes a ant process with the given ant options and tees its output to the given file.
     */
    def execute(File outputFile, String antArgs, def antOpts) {
        HybrisPluginUtils.runProcessAndTeeOutputToFile(outputFile, platformHome, yant(antArgs, antOpts))
    }

    private String[] getWindowsAntCmd(String antArgs, String antOpts) {
        def apacheAntDir = getApacheAntDirectoryName()
        // Each value is wrapped in quotes inside set so spaces in paths survive. The steps are
        // joined with &, so each one runs even if an earlier one fails.
        def antPreCommand = "set \"ANT_OPTS=" + antOpts + "\""
        antPreCommand += " & set \"PLATFORM_HOME=" + platformHome + "\""
        antPreCommand += " & set \"ANT_HOME=" + platformHome + "\\" + apacheAntDir + "\""
        antPreCommand += " & set \"PATH=" + platformHome + "\\" + apacheAntDir + "\\bin;%PATH%\""
        String antCommand = antPreCommand + " & ant " + antArgs

        return (['cmd', '/c', antCommand]) as String[]
    }

    private String[] getUnixAntCmd(String antArgs, String antOpts) {
        def apacheAntDir = getApacheAntDirectoryName()

        // The steps are joined with &&, so a failing export or chmod stops the line before ant
        // runs.
        def antPreCommand = "export PLATFORM_HOME=\"" + platformHome + "\" && export ANT_OPTS=\"" + antOpts + "\" &&"
        antPreCommand += " export ANT_HOME=\"" + platformHome + "/" + apacheAntDir + "\" && chmod +x \"" + platformHome + "/" + apacheAntDir + "/bin/ant\" && "
        // Single-quoted Groovy strings keep $ANT_HOME and $PATH literal, so the shell expands them
        // rather than Groovy.
        antPreCommand += " export PATH=\"" + '$ANT_HOME' + "/bin:" + '$PATH' + "\" && "

        String antCommand = antPreCommand + " ant " + antArgs

        return (['sh', '-c', antCommand]) as String[]
    }

    private String getApacheAntDirectoryName() {
        def platformDir = new File(platformHome)
        if (!platformDir?.isDirectory()) {
            throw new IllegalStateException("PlatformHome: " + platformHome + " is either wrong or not a directory")
        }

        // Keeps only directories whose names start with the prefix. Plain files with that prefix
        // are ignored.
        def dirs = platformDir.listFiles(new FilenameFilter() {
            @Override
            boolean accept(File dir, String name) {
                return name.startsWith(APACHE_ANT_DIR_NAME)
            }
        }).findAll { it.isDirectory() }

        if (dirs.size() == 0) {
            throw new IllegalStateException("No directory that starts with name: " + APACHE_ANT_DIR_NAME + " inside " + platformHome)
        }

        // sort alphabetically and take the first entry
        dirs.sort()

        // The comparison is by characters, so of apache-ant-1.9 and apache-ant-1.10 this picks
        // 1.10, because "1" sorts before "9".
        return dirs[0].name
    }
}
