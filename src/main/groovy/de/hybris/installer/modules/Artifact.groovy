/*
 * Holds one Maven URL, which a DSL closure sets by calling mvnUrl(url).
 */
package de.hybris.installer.modules

import groovy.transform.ToString

@ToString(includeFields = true)
class Artifact {
    String mvnUrl

    void mvnUrl(String url){
        this.mvnUrl = url
    }
}
