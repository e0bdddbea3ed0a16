/*
 * Runs Maven in a configured work directory by building one shell line that sets MAVEN_HOME,
 * MAVEN_OPTS and PATH and then calls mvn, using cmd on Windows and sh elsewhere; HybrisPluginUtils
 * executes it, normally or silently.
 */
package de.hybris.installer.plugin

import de.hybris.installer.platformplugin.util.HybrisPluginUtils

/**
 * Run maven tasks
 */
class HybrisMavenExecutor
{
    static final String DEFAULT_MAVEN_OPTS = '-Xmx1024m'

    //The maven installed or cloned in the server.
    private String mavenHome

    //work dir to run maven command
    private String workDir

    HybrisMavenExecutor() {

    }

    HybrisMavenExecutor(final String mavenHome, final String workDir)
    {
        this.mavenHome = mavenHome
        this.workDir = workDir
    }

    def ymvn = {String mvnArgs, String mvnOpts = DEFAULT_MAVEN_OPTS->
        (HybrisPluginUtils.isWindowsOs()) ? getWindowsMvnCmd(mvnArgs, mvnOpts) : getUnixMvnCmd(mvnArgs, mvnOpts)
    }

    def execute(final String mvnArgs, final String mvnOpts = DEFAULT_MAVEN_OPTS)
    {
        HybrisPluginUtils.runProcess(workDir, ymvn(mvnArgs, mvnOpts))
    }

    // Appends the subdirectory to workDir with a slash, e.g. /opt/x and core give /opt/x/core;
    // mvnOpts has no default here.
    def execute(final String myWorkDir, final String mvnArgs, final String mvnOpts)
    {
        HybrisPluginUtils.runProcess("${workDir}/${myWorkDir}", ymvn(mvnArgs, mvnOpts))
    }

    def executeSilently(final String mvnArgs, final String mvnOpts)
    {
        HybrisPluginUtils.runProcessSilently(workDir, ymvn(mvnArgs, mvnOpts))
    }

    private String[] getWindowsMvnCmd(final String mvnArgs, final String mvnOpts)
    {
        def mvnPreCommand = 'set "MAVEN_OPTS=' + mvnOpts + '"'
        mvnPreCommand += ' & set "MAVEN_HOME=' + mavenHome + '"'
        // Puts mavenHome\bin first so this mvn wins over any other on PATH.
        mvnPreCommand += ' & set "PATH=' + mavenHome + '\\bin;%PATH%"'
        String mvnCommand = mvnPreCommand + ' & mvn ' + mvnArgs
        // cmd /c runs the whole &-chained line in one shell, so the set values reach mvn.
        return ['cmd' , '/c', mvnCommand]
    }

    private String[] getUnixMvnCmd(final String mvnArgs, final String mvnOpts)
    {
        def mvnPreCommand = 'export MAVEN_HOME="' + mavenHome + '" && export MAVEN_OPTS="' + mvnOpts + '" && '
        // Single quotes keep $MAVEN_HOME and $PATH literal for sh to expand.
        mvnPreCommand += ' export PATH="$MAVEN_HOME/bin:$PATH" && '

        String mvnCommand = mvnPreCommand + ' mvn ' + mvnArgs
        return ['sh' , '-c', mvnCommand]
    }
}
