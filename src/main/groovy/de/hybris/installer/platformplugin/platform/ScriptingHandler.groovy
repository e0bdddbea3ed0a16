/*
 * Runs Groovy, BeanShell or JavaScript scripts on the platform through its scripting Ant target.
 * A script read from a resource takes its type from the file extension.
 */
package de.hybris.installer.platformplugin.platform

import de.hybris.installer.platformplugin.HybrisAntExecutor

class ScriptingHandler extends InlineExecutor {

    enum ScriptType {
        GROOVY('groovy'), BEANSHELL('bsh'), JAVASCRIPT('js')

        final String extension

        ScriptType(String extension) {
            this.extension = extension
        }

        static ScriptType fromFileName(String fileName) {
            def type = values().find { fileName.endsWith('.' + it.extension) }
            if (type == null) {
                throw new IllegalArgumentException("Unknown script type of $fileName, expected one of ${values()*.extension}")
            }
            return type
        }
    }

    ScriptingHandler(HybrisAntExecutor antExecutor) {
        super(antExecutor)
    }

    void executeScriptFromContent(String content, ScriptType scriptType) {
        executeFromContent(content, InlineExecutor.ExecutionType.SCRIPT, scriptTypeArg(scriptType))
    }

    void executeScriptFromResource(String resourcePath) {
        executeFromResource(resourcePath, InlineExecutor.ExecutionType.SCRIPT, scriptTypeArg(ScriptType.fromFileName(resourcePath)))
    }

    private static String scriptTypeArg(ScriptType scriptType) {
        "-DscriptType=${scriptType.name().toLowerCase()}"
    }
}
