/*
 * Settings of the DDL generation tasks. Each one starts from the project property of the same name
 * when the project has it, and a createDdlGenerationTasks { } closure can set it again. output()
 * opens where the DDL goes: the console, or a file <name>_<databaseType>.sql in the output folder.
 */
package de.hybris.installer.plugin.ddlgenerator

import groovy.transform.ToString
import org.gradle.api.Project

import java.lang.reflect.Modifier

@ToString(includeFields = true)
class BasicProperties {

    enum HanaStorageType { row, column }

    enum OutputType { console, file }

    /**
     * Used to resolve files and to log; the constructor's loop skips it by name.
     */
    protected Project project

    /**
     * Output goes to a file unless the project property outputType is set to console.
     */
    OutputType outputType = OutputType.file
    File outputFolder
    File inputFolder
    String filePrefix = 'ddl'
    String databaseType = 'hsqldb'
    String jdbcConnectionUrl
    String schemaName
    String password
    String datasourceClassName
    /**
     * Given as text, "core, catalog,," becomes [core, catalog]: split on commas, trimmed, and
     * blanks dropped by findAll.
     */
    List<String> extensionsOnly = []
    List<String> extensionsExcluded = []
    HanaStorageType hanaStorage = HanaStorageType.row
    boolean hanaOnlyUniqueIndexes = false
    boolean delimited = false
    String schemalessStringAttributeType = 'VARCHAR(255)'
    String schemalessDefault = 'COLUMN'
    List<String> schemalessExcluded = []
    File warFile

    BasicProperties(Project project) {
        this.project = project
        // The defaults are <buildDir>/ddl for output and the project folder for input; a
        // same-named project property then replaces them.
        this.outputFolder = project.file("${project.buildDir}/ddl")
        this.inputFolder = project.projectDir
        // Only fields declared on BasicProperties itself are looked up, so a subclass's own fields
        // are not filled this way.
        def settings = BasicProperties.declaredFields.findAll { !it.synthetic && !Modifier.isStatic(it.modifiers) && it.name != 'project' }
        settings.findAll { project.hasProperty(it.name) }.each { field ->
            String name = field.name
            def value = project.property(name)
            def type = field.type
            if (type == List && value instanceof String) {
                value = value.split(',').collect { it.trim() }.findAll()
            } else if (type == File) {
                // project.file resolves a relative path against the project folder.
                value = project.file(value)
            } else if (type.isEnum()) {
                // The constant name must match exactly: hanaStorage=column gives
                // HanaStorageType.column, and an unknown name throws IllegalArgumentException.
                value = Enum.valueOf(type, value as String)
            } else if (type == boolean) {
                // Only "true", in any case, gives true; any other text gives false.
                value = Boolean.valueOf(value as String)
            }
            // Other types, such as String, are set as given, through the Groovy property setter.
            setProperty(name, value)
        }
    }

    void log(Object message) {
        project.logger.lifecycle(String.valueOf(message))
    }

    /**
     * For console output this returns the process's own System.out, not a new stream.
     */
    PrintStream output(OutputType outputType, File outputFolder, String name, String databaseType) {
        if (outputType == OutputType.console) {
            return System.out
        }
        outputFolder.mkdirs()
        // For name ddl and databaseType hsqldb this gives ddl_hsqldb.sql; FileOutputStream
        // replaces an existing file.
        File file = new File(outputFolder, "${name}_${databaseType}.sql")
        log "writing ${file.absolutePath}"
        // Auto-flush is on, so each println reaches the file, which is written in UTF-8.
        return new PrintStream(new FileOutputStream(file), true, 'UTF-8')
    }
}
