/*
 * Static helpers for starting and stopping external processes from the installer. runProcess,
 * runProcessSilently and runProcessAndTeeOutputToFile all pass through runExternalProcess. They
 * differ only in a closure that replaces the builder's standard output, and a non-zero exit raises
 * IllegalStateException. runJava starts java from the running JVM's home and returns without
 * waiting. Killing splits by OS: a shell pipeline elsewhere, and on Windows taskkill by a pid
 * found in jps -v output.
 */
package de.hybris.installer.platformplugin.util

import java.nio.file.Path

import org.apache.commons.io.output.TeeOutputStream
import org.apache.commons.lang.StringUtils
import org.apache.tools.ant.taskdefs.condition.Os
import org.gradle.api.internal.file.IdentityFileResolver
import org.gradle.internal.concurrent.DefaultExecutorFactory
import org.gradle.process.internal.DefaultExecHandleBuilder
import org.gradle.tooling.model.UnsupportedMethodException

class HybrisPluginUtils {

    static boolean isWindowsOs(){
        return Os.isFamily(Os.FAMILY_WINDOWS)
    }

    static void runProcess(String workDir, String... command) {
        runExternalProcess(workDir, command, null)
    }

    static void runProcessSilently(String workDir, String... command) {
        // The command's standard output goes into an in-memory buffer that is never read, so it
        // does not reach the console.
        runExternalProcess(workDir, command) { DefaultExecHandleBuilder builder -> builder.setStandardOutput(new ByteArrayOutputStream(0))}
    }

    static void runProcessAndTeeOutputToFile(File outputFile, String workDir, String... command) {
        // Each byte of standard output goes both to the console and to outputFile, which is
        // overwritten rather than appended; the file is closed when the process has finished.
        new FileOutputStream(outputFile).withStream { file ->
            runExternalProcess(workDir, command) { DefaultExecHandleBuilder builder -> builder.setStandardOutput(new TeeOutputStream(System.out, file))}
        }
    }

    private static void runExternalProcess(String workDir, String[] command, Closure closure) {
        def factory = new DefaultExecutorFactory()
        def executor = factory.create('installer')
        def builder = new DefaultExecHandleBuilder(new IdentityFileResolver(), executor)
        builder.setWorkingDir(new File(workDir).getAbsolutePath())
        builder.setCommandLine(command)
        // The closure runs before build(), so its settings apply to the handle; with a null
        // closure the builder keeps its default output.
        if (closure) {
            closure(builder)
        }
        def handle = builder.build()
        handle.start()
        // This blocks until the process exits, and only the exit value is checked.
        def result = handle.waitForFinish()
        factory.stop()
        if (result.getExitValue() != 0) {
            throw new IllegalStateException("external process returned non-zero exit code, command: ${command}")
        }
    }

    static Process runJava(String jar, String clazz, List<String> params, List<String> javaArgs = []){
        return runJava([jar], clazz, params, javaArgs)
    }

    static Process runJava(List<String> jars, String clazz, List<String> params, List<String> javaArgs = []){
        def args = [getJavaBin()]
        args.addAll(javaArgs)
        // The classpath separator follows the host OS: ['a.jar','b.jar'] becomes "a.jar;b.jar" on
        // Windows and "a.jar:b.jar" elsewhere. javaArgs come before -cp, so they act as JVM
        // options, while params follow the class name as program arguments.
        args.addAll('-cp', jars.join(isWindowsOs() ? ';' : ':'), clazz)
        args.addAll(params)

        ProcessBuilder pb = new ProcessBuilder(args)
        // The process is not waited for, so the caller owns its streams and lifetime.
        return pb.start()
    }

    static private String getJavaBin(){
        String javaHome = System.getProperty("java.home")
        return javaHome + File.separator + "bin" + File.separator + "java"
    }

    static void killProcessByName(String procName){
        if (isWindowsOs()) {
            throw new UnsupportedMethodException()
        }
        def userDir = System.getProperty("user.dir")
        // procName sits inside single quotes in the shell command, so its own single quotes are escaped
        def quotedName = procName?.replace("'", "'\\''")
        // awk prints the first column (the PID) of each matching ps line, leaving out this shell
        // and its children (the parent PID column), whose command lines hold the name too; xargs
        // passes them to kill -9 and runs nothing when none match. runProcess throws if the
        // pipeline exits non-zero.
        runProcess(userDir, '/bin/sh', '-c', "ps -ax -o pid=,ppid=,args= | grep '${quotedName}' | awk -v self=\$\$ '\$1 != self && \$2 != self {print \$1}' | xargs -r kill -9")
    }

    static void killProcessOnWindows(String pid){
        def commands = new ArrayList<String>()
        commands.add("taskkill")
        commands.add("/f")
        commands.add("/pid")
        commands.add(pid)
        ProcessBuilder pb = new ProcessBuilder(commands)
        Process proc = pb.start()
        if(proc.waitFor() != 0)
            throw new IllegalStateException("external process returned non-zero exit code, command: taskkill /f /pid "+pid)
    }

    static String getHsqldbPidOnWindows(){
        String javaHome = System.getProperty("java.home")
        // bin is resolved as a sibling of java.home, and normalize() then removes the "..".
        File javaBin = new File(javaHome + "\\..\\bin")
        Path jpsPath = javaBin.toPath().normalize().resolve("jps.exe")

        if(!jpsPath.toFile().exists())
            throw new IllegalStateException("jsp executable not found on PATH ($jpsPath). JAVA_HOME environment variable corrupted.")

        ProcessBuilder pb = new ProcessBuilder(jpsPath.toString(),"-v")
        Process jps = pb.start()

        BufferedReader jpsOutputReader = new BufferedReader(new InputStreamReader(jps.getInputStream()))
        // Lines are read until the stream ends; returning an empty string means no line held the
        // hsqldb marker.
        while(true){
            def line = jpsOutputReader.readLine()
            if(line == null){
                return StringUtils.EMPTY
            }
            if(line.contains("-Dapp=hsqldb")){
                // The first space-separated token is taken as the pid, e.g. "4120 Server
                // -Dapp=hsqldb" gives "4120".
                String[] tokens = line.split(" ")
                if(tokens.length > 0){
                    return tokens[0]
                }
            }
        }
    }
}
