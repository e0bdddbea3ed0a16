/*
 * Holds the commerce suite URL, which a DSL closure sets by calling csUrl(url).
 */
package de.hybris.installer.modules

import groovy.transform.ToString

@ToString(includeFields = true)
class CSModule {
    String csUrl

    void csUrl(String url){
        this.csUrl = url
    }

}
