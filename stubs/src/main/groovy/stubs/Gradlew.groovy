/*
 * Stand-in for the Gradle wrapper, which is not served here. It builds the project with Gradle's
 * own ProjectBuilder, applies its build.gradle and runs the named task after its dependencies, or
 * lists the tasks for "tasks --all". It understands what the installer passes: -p <dir>,
 * -b <file>, -q, --info, --debug, --stacktrace and -P<key>=<value>. As in Gradle, --info and
 * --debug lower the level of the build's loggers. A failing task prints the error and exits with 1.
 */
package stubs

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.logging.LogLevel
import org.gradle.testfixtures.ProjectBuilder
import org.slf4j.LoggerFactory

class Gradlew {

    private static boolean quiet

    static void main(String... args) {
        if (Gradlew.classLoader == ClassLoader.systemClassLoader) {
            // As in Gradle, the build runs on a class loader that takes more jars at run time (the
            // HSQLDB helper adds its driver jar), so this class is loaded again on such a loader.
            def loader = new GroovyClassLoader(ClassLoader.platformClassLoader)
            System.getProperty('java.class.path').split(File.pathSeparator).each { loader.addURL(new File(it).toURI().toURL()) }
            Thread.currentThread().contextClassLoader = loader
            loader.loadClass(Gradlew.name).getMethod('main', String[]).invoke(null, [args] as Object[])
            return
        }
        File projectDir = new File('.')
        File buildFile = null
        Map<String, String> properties = [:]
        List<String> taskNames = []
        boolean stacktrace = false
        LogLevel level = null
        quiet = args.contains('-q')
        for (int i = 0; i < args.length; i++) {
            String arg = args[i]
            if (arg == '-p') {
                projectDir = new File(args[++i])
            } else if (arg == '-b') {
                buildFile = new File(args[++i])
            } else if (arg.startsWith('-P')) {
                def keyValue = arg.substring(2).split('=', 2)
                properties[keyValue[0]] = keyValue.length > 1 ? keyValue[1] : ''
            } else if (arg == '--info') {
                level = level ?: LogLevel.INFO
            } else if (arg == '--debug') {
                level = LogLevel.DEBUG
                stacktrace = true
            } else if (arg == '--stacktrace') {
                stacktrace = true
            } else if (!arg.startsWith('-')) {
                taskNames << arg
            }
        }
        buildFile = buildFile ?: new File(projectDir, 'build.gradle')
        try {
            Project project = ProjectBuilder.builder()
                    .withProjectDir(buildFile.absoluteFile.parentFile.canonicalFile)
                    .withGradleUserHomeDir(new File(System.getProperty('java.io.tmpdir'), 'gradlew-stand-in'))
                    .build()
            if (level) {
                // Gradle's slf4j logger context and the renderer behind it both filter by level.
                def loggers = LoggerFactory.ILoggerFactory
                loggers.level = level
                loggers.outputEventListener.configure(level)
            }
            properties.each { key, value -> project.extensions.extraProperties.set(key, value) }
            project.apply(from: buildFile.canonicalFile)
            if (taskNames == ['tasks']) {
                listTasks(project)
            } else {
                taskNames.each { run(project.tasks.getByName(it), [] as Set) }
            }
            System.exit(0)
        } catch (Throwable e) {
            Throwable cause = e
            while (cause.cause != null && cause.cause != cause) {
                cause = cause.cause
            }
            System.err.println("FAILURE: Build failed with an exception.\n* What went wrong:\n${e.message}" + (cause != e ? "\n> ${cause}" : ''))
            if (stacktrace) {
                e.printStackTrace()
            }
            System.exit(1)
        }
    }

    private static void listTasks(Project project) {
        project.tasks.groupBy { it.group ?: 'Other' }.sort().each { group, tasks ->
            println "\n${group.capitalize()} tasks\n" + '-' * (group.length() + 6)
            tasks.sort { it.name }.each { println it.description ? "${it.name} - ${it.description}" : it.name }
        }
    }

    private static void run(Task task, Set<Task> done) {
        if (!done.add(task)) {
            return
        }
        task.taskDependencies.getDependencies(task).each { run(it, done) }
        if (!quiet) {
            println "> Task :${task.name}"
        }
        task.actions.each { it.execute(task) }
    }
}
