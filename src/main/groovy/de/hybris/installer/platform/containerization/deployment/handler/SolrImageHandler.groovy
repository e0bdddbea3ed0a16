/*
 * Configures a template-based image handler for Solr, whose files to copy come from a
 * caller-supplied Solr distribution directory; neither the template directory nor the files have a
 * default.
 */
package de.hybris.installer.platform.containerization.deployment.handler

import groovy.transform.ToString

import java.nio.file.Path

@ToString(includeFields = true)
class SolrImageHandler extends AbstractTemplateBasedImageHandler {

    void solrDistribution(String solrDistributionDir) {
        // The directory string is stored as the files to copy for the inherited handling.
        this.filesToCopy = solrDistributionDir
    }

    @Override
    protected Path getDefaultTemplateDir() {
        throw new UnsupportedOperationException("You must provide template directory via templateDir(String) method")
    }

    @Override
    protected Path getDefaultFilesToCopy() {
        throw new UnsupportedOperationException("You must provide solr distribution directory via solrDistribution(String) method")
    }
}
