/*
 * Hands ImpEx or script text to the platform's Ant build: the text is written to a temporary file,
 * which the target for its execution type reads through -Dresource. A resource path names a file,
 * or else a classpath resource, which is copied out first.
 */
package de.hybris.installer.platformplugin.platform

import de.hybris.installer.platformplugin.HybrisAntExecutor

class InlineExecutor {

    enum ExecutionType {
        IMPEX('importImpex', '.impex'),
        SCRIPT('executeScript', '.script')

        final String antTarget
        final String fileSuffix

        ExecutionType(String antTarget, String fileSuffix) {
            this.antTarget = antTarget
            this.fileSuffix = fileSuffix
        }
    }

    protected HybrisAntExecutor antExecutor

    InlineExecutor(HybrisAntExecutor antExecutor) {
        this.antExecutor = antExecutor
    }

    /**
     * antArgs, when given, are appended to the target, for example "-DscriptType=groovy".
     */
    protected void executeFromContent(String content, ExecutionType type, String antArgs) {
        File file = File.createTempFile('inline', type.fileSuffix)
        file.deleteOnExit()
        file.text = content
        execute(file, type, antArgs)
    }

    protected void executeFromResource(String resourcePath, ExecutionType type, String antArgs = null) {
        File file = new File(resourcePath)
        if (!file.exists()) {
            URL url = InlineExecutor.class.getResource(resourcePath.startsWith('/') ? resourcePath : '/' + resourcePath)
            if (url == null) {
                throw new IllegalArgumentException("Resource not found: $resourcePath")
            }
            executeFromContent(url.text, type, antArgs)
            return
        }
        execute(file, type, antArgs)
    }

    private void execute(File file, ExecutionType type, String antArgs) {
        antExecutor.execute("${type.antTarget} \"-Dresource=${file.absolutePath}\"" + (antArgs ? " $antArgs" : ''))
    }
}
