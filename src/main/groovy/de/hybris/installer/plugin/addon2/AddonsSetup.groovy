/*
 * Holds one addon group: addon names, an optional template, and storefronts parsed from a
 * comma-separated string. The closure methods set names and template, and validate rejects a group
 * with no storefronts.
 */
package de.hybris.installer.plugin.addon2

import org.apache.commons.lang.StringUtils

class AddonsSetup {
    String addonNames
    String addonTemplate
    List<String> storeFronts

    AddonsSetup(String storeFronts) {
        Objects.requireNonNull(storeFronts, "storeFronts must not be null")
        def res = []
        // Blank entries are dropped and the rest trimmed, so " a, ,b" gives [a, b].
        storeFronts.split(',').each { e ->
            if (StringUtils.isNotBlank(e)) {
                res << e.trim()
            }
        }
        this.storeFronts = res
    }

    void names(String... names) {
        addonNames = String.join(",", names)
    }

    void names(String names) {
        addonNames = names
    }

    void template(String template) {
        addonTemplate = template
    }

    String getStoreFronts() {
        String.join(",", storeFronts)
    }

    void validate() {
        if (!storeFronts) {
            throw new IllegalArgumentException("Addons must have at least one set of storefronts")
        }
    }
}
