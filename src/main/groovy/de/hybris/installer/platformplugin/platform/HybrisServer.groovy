/*
 * Builds the commands that start and stop the server from the platform home directory and runs
 * them as external processes. On Windows it runs `hybrisserver.bat` through a `cmd /c` chain.
 * Elsewhere it runs `./hybrisserver.sh`. Each public start or stop method runs its work between
 * the pre and post hooks, which an implementing class may override; the only member it must supply
 * is the platform home. On Windows, a background start first registers a Tomcat service, and a
 * background stop removes that service afterwards.
 */
package de.hybris.installer.platformplugin.platform

import de.hybris.installer.platformplugin.util.HybrisPluginUtils

import java.nio.file.Paths

/**
 * Base trait for controlling hybris server
 */
trait HybrisServer {

    abstract String getPlatformHome()

    void start() {
        executWithHooks {
            HybrisPluginUtils.runProcess(getPlatformHome(), (String[]) getHybrisServerCmd())
        }
    }

    void startInDebug() {
        executWithHooks {
            // `getHybrisServerCmd` builds a new list on each call, so `<<` appends to it without
            // touching any shared state; on Unix this gives `["./hybrisserver.sh", "debug"]`.
            HybrisPluginUtils.runProcess(getPlatformHome(), (String[]) (getHybrisServerCmd() << "debug"))
        }
    }

    void startInBackground() {
        executWithHooks {
            // Registration runs before the start command, so if it throws, the server is not
            // started; the post hook still runs.
            registerTomcatServiceIfWindows()
            HybrisPluginUtils.runProcess(getPlatformHome(), (String[]) (getHybrisServerCmd() << "start"))
        }
    }

    void stopInBackground() {
        executWithHooks {
            HybrisPluginUtils.runProcess(getPlatformHome(), (String[]) (getHybrisServerCmd() << "stop"))
            // Unregistering runs only if the stop command returned without throwing.
            unregisterTomcatServiceIfWindows()
        }
    }

    // Runs the closure between the hooks; the post hook also runs when the closure fails
    private void executWithHooks(Closure closure) {
        preServerStartHook()
        try {
            closure.call()
        } catch (Throwable e) {
            postServerStartHook()
            throw e
        }
        postServerStartHook()
    }

    void registerTomcatServiceIfWindows() {
        if(HybrisPluginUtils.isWindowsOs()) {
            HybrisPluginUtils.runProcess(tomcatBinDir, (String[]) getServiceHandlerCmd("InstallTomcatService.bat"))
        }
    }

    void unregisterTomcatServiceIfWindows() {
        if(HybrisPluginUtils.isWindowsOs()) {
            HybrisPluginUtils.runProcess(tomcatBinDir, (String[]) getServiceHandlerCmd("UninstallTomcatService.bat"))
        }
    }

    private List<String> getServiceHandlerCmd(String handler) {
        // Both variables exist only inside the child `cmd` shell, and `&` chains them so the batch
        // handler sees `tomcat/bin` on `PATH` and the `wrapper.conf` path.
        def env = "set \"PATH=$tomcatBinDir;%PATH%\" & set \"_YWRAPPER_CONF=$wrapperConf\""
        ["cmd", "/c", "$env & $handler"]
    }

    void preServerStartHook() {}

    void postServerStartHook() {}

    List<String> getHybrisServerCmd() {
        HybrisPluginUtils.isWindowsOs() ? getWindowsServerCmd() : getUnixServerCmd()
    }

    private List<String> getWindowsServerCmd() {
        def env = "set \"PATH=$platformHome;%PATH%\" & set \"_YWRAPPER_CONF=$wrapperConf\""
        ["cmd", "/c", "$env & hybrisserver.bat"]
    }

    private String getTomcatBinDir() {
        Paths.get(platformHome, "tomcat", "bin").toString()
    }

    private String getWrapperConf() {
        Paths.get(platformHome, "tomcat", "conf", "wrapper.conf").toString()
    }

    private List<String> getUnixServerCmd() {
        ["./hybrisserver.sh"]
    }
}
