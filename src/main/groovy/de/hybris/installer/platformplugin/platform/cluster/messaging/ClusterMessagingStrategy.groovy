/*
 * Contract for writing one role instance's cluster messaging settings, given that instance's
 * index.
 */
package de.hybris.installer.platformplugin.platform.cluster.messaging

import de.hybris.installer.platformplugin.platform.HybrisPlatformRole

interface ClusterMessagingStrategy {

    void configure(HybrisPlatformRole.RoleInstance ri, int idx)

}
