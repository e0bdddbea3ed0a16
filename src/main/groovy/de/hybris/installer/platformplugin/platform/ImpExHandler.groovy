/*
 * Runs ImpEx imports through the inherited `InlineExecutor`, taking either an inline string or a
 * resource path.
 */
package de.hybris.installer.platformplugin.platform

import de.hybris.installer.platformplugin.HybrisAntExecutor

class ImpExHandler extends InlineExecutor {

    ImpExHandler(HybrisAntExecutor antExecutor) {
        super(antExecutor)
    }

    void importImpexFromContent(String content) {
        // Content imports pass `null` as the third argument of `executeFromContent`.
        executeFromContent(content, InlineExecutor.ExecutionType.IMPEX, null)
    }

    void importImpexFromResource(String resourcePath) {
        executeFromResource(resourcePath, InlineExecutor.ExecutionType.IMPEX)
    }

}
