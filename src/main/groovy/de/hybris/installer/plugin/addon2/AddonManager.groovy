/*
 * Records addon groups declared in a build closure, then runs one addoninstall Ant command per
 * group through the platform executor, in declaration order.
 */
package de.hybris.installer.plugin.addon2

import de.hybris.installer.platformplugin.HybrisAntExecutor

class AddonManager {
    String platformHome
    private List<AddonsSetup> addons = new ArrayList<>()

    void forStoreFronts(String storeFronts, @DelegatesTo(AddonsSetup) Closure closure) {
        def addonsSetup = new AddonsSetup(storeFronts)
        addons.add(addonsSetup)
        closure.delegate = addonsSetup
        closure.call()
    }

    void install() {
        def executor = new HybrisAntExecutor(platformHome)
        addons.each {
            it.validate()
            executor.execute(getAntCommand(it))
        }
    }

    private String getAntCommand(AddonsSetup addonsSetup) {
        def command = "addoninstall -Daddonnames=\"${addonsSetup.addonNames}\""
        // Property access goes through getStoreFronts, so the storefront option is added only with
        // a template and a non-empty joined list.
        if (addonsSetup.addonTemplate && addonsSetup.storeFronts) {
            command += " -DaddonStorefront.${addonsSetup.addonTemplate}=\"${addonsSetup.storeFronts}\""
        }
        command
    }
}
