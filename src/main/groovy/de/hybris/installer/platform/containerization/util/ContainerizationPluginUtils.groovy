/*
 * Static helpers for the containerization Gradle plugin, covering a project dry-run flag,
 * directory creation and removal, timestamp and name formatting, and UTF-8 file writing; they keep
 * no state, so they can be called in any order.
 */
package de.hybris.installer.platform.containerization.util

import java.nio.file.Path
import java.nio.file.Paths
import java.time.LocalDateTime

import org.gradle.api.Project

class ContainerizationPluginUtils {

    static boolean isDryRun(Project project){
        def dryRun = project.getProperties().get("dryRun")
        // Only a case-insensitive "true" enables dry run, so -PdryRun=TRUE counts while "yes" or
        // "1" do not.
        return dryRun != null && "true".equalsIgnoreCase(dryRun as String)
    }

    static Path createSubDir(String parentDir, String subDir) {
        return createSubDir(Paths.get(parentDir), subDir)
    }

    static Path createSubDir(Path parentDir, String subDir) {
        def dir = Paths.get(parentDir.toString(), subDir)
        if (!dir.toFile().exists()) {
            // mkdirs also creates any missing parent directories.
            dir.toFile().mkdirs()
        }
        return  dir
    }

    static Path createDir(Path dir) {
        if (!dir.toFile().exists()) {
            dir.toFile().mkdirs()
        }
        return  dir
    }

    static void deleteDir(String parentDir, String subDir) {
        def dir = Paths.get(parentDir, subDir)
        if (dir.toFile().exists()) {
            // Groovy's deleteDir removes the directory together with its contents.
            dir.toFile().deleteDir()
        }
    }

    static String formatCurrentDate() {
        def now = LocalDateTime.now()
        // Fields are not zero-padded, so 9:05:03 ends in "--9-5-3".
        return "${now.year}-${now.monthValue}-${now.dayOfMonth}--${now.hour}-${now.minute}-${now.second}"
    }

    // Prefixes every inner upper-case letter with "_" and lower-cases the result
    static String camelToUnderscore(String input) {
        // The \B boundary skips a leading capital, so "SolrImage" becomes "solr_image".
        return input.replaceAll( /\B[A-Z]/ ) { "_" + it }.toLowerCase()
    }

    static void writeToFile(Path filePath, String content) {
        def file = filePath.toFile()
        if (!file.exists()) {
            file.createNewFile()
        }

        // If the file is not writable, the content is skipped without an error.
        if (file.canWrite()) {
            // withWriter replaces any existing content and closes the writer afterwards.
            file.withWriter( 'UTF-8' ) { writer ->
                writer.write(content)
            }
        }
    }
}
