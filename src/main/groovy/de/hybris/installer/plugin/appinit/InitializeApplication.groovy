/*
 * Drives application setup by posting commands to console endpoints: schema and system
 * initialization, tenant creation and removal, aggregation recalculation, project data loading and
 * resource import. Each public method reads its parameters through the inherited
 * getContextProperty, hands a relative console path and a parameter map to the inherited
 * sendInitRequestWithRetry, logs the status picked from the result and returns that result
 * unchanged. The constructor's projectData default is the only state this class sets, and the
 * methods impose no call order among themselves.
 */
package de.hybris.installer.plugin.appinit

import groovy.transform.ToString
import org.gradle.api.Project

/**
 *  Context parameters read from the CoreplusContext:
 * - tenant
 * - tenants
 * - projectData
 * - aggregationTenants
 * - aggregationClasses
 * - importResourceUrl
 */
@ToString(includeSuper = true, includeFields = true)
class InitializeApplication extends AbstractHTTPCoreplusClient {

    /**
     * Sets projectData to false in the project's extra properties only when it is absent, so a
     * value set earlier in the build is kept.
     */
    InitializeApplication(Project project) {
        super(project)

        if (!project.ext.has("projectData")) {
            project.ext.projectData = false
        }
    }

    def initializeSchema(Map<String, ?> coreplusContext = null) {
        log "Starting schema initialization ..."
        // Unlike the other calls, this one also sends projectData, which isProjectData coerces to
        // a boolean.
        def postCallResult = sendInitRequestWithRetry(coreplusContext, "../console/initializeSchema", ["tenant": getTenant(coreplusContext), "projectData": isProjectData(coreplusContext)])
        log "Schema initialization: ${getPostStatus(postCallResult)}"
        postCallResult
    }

    def initializeSystem(Map<String, ?> coreplusContext = null) {
        log "Starting system initialization ..."
        // Posts with no parameter map, so only the context reaches the request helper.
        def postCallResult = sendInitRequestWithRetry(coreplusContext, "../console/initializeSystem")
        log "System initialization: ${getPostStatus(postCallResult)}"
        postCallResult
    }

    def createTenants(Map<String, ?> coreplusContext = null) {
        String tenantsToInit = getTenants(coreplusContext)
        log "Initializing tenants $tenantsToInit ..."
        // The tenants value is forwarded as read from the context; this method neither splits nor
        // validates it.
        def postCallResult = sendInitRequestWithRetry(coreplusContext, "../console/createTenants", ["tenants": tenantsToInit])
        log "Tenants initialization complete: ${getPostStatus(postCallResult)}"
        postCallResult
    }

    def removeTenants(Map<String, ?> coreplusContext = null) {
        String tenantsToRemove = getTenants(coreplusContext)
        log "Removing tenants $tenantsToRemove ..."
        def postCallResult = sendInitRequestWithRetry(coreplusContext, "../console/removeTenants", ["tenants": tenantsToRemove])
        log "Removing tenants complete: ${getPostStatus(postCallResult)}"
        postCallResult
    }

    def recalculateAggregations(Map<String, ?> coreplusContext = null) {
        log "Starting full aggregation ..."
        // Tenants and classes come from separate context keys, so a run can aggregate different
        // tenants than createTenants handled.
        def postCallResult = sendInitRequestWithRetry(coreplusContext, "../console/recalculateAggregations", ["tenants": getAggregationTenants(coreplusContext), "classes": getAggregationClasses(coreplusContext)])
        log "Aggregation finished: ${getPostStatus(postCallResult)}"
        postCallResult
    }

    def loadProjectData(Map<String, ?> coreplusContext = null) {
        log "Loading project data for tenant ${getTenant(coreplusContext)} ..."
        def postCallResult = sendInitRequestWithRetry(coreplusContext, "../console/loadProjectData", ["tenant": getTenant(coreplusContext)])
        log "Project data loaded: ${getPostStatus(postCallResult)}"
        postCallResult
    }

    /**
     * incremental and ignoreErrors default to false and are sent as given, alongside the tenant
     * and the import URL.
     */
    def importResource(Map<String, ?> coreplusContext = null, incremental = false, ignoreErrors = false) {
        log "Importing initial data for tenant ${getTenant(coreplusContext)} from resource ${getImportResourceUrl(coreplusContext)} ..."
        def postCallResult = sendInitRequestWithRetry(coreplusContext, "../console/importResource", ["tenant":getTenant(coreplusContext), "url": getImportResourceUrl(coreplusContext), "incremental": incremental, "ignoreErrors": ignoreErrors])
        log "Initial data was imported: ${getPostStatus(postCallResult)}"
        postCallResult
    }

    /**
     * Treats the second element of the result as the status text for the log; an empty result
     * yields an empty string.
     */
    private getPostStatus(def postCallResult) {
        if (postCallResult.size() > 0) {
            return postCallResult.get(1)
        }
        return ""
    }

    /**
     * Groovy coerces the looked-up value to the declared boolean return type.
     */
    private boolean isProjectData(Map<String, ?> coreplusContext) {
        return getContextProperty(coreplusContext, "projectData")
    }

    private String getTenant(Map<String, ?> coreplusContext) {
        return getContextProperty(coreplusContext, "tenant")
    }

    private String getTenants(Map<String, ?> coreplusContext) {
        return getContextProperty(coreplusContext, "tenants")
    }

    private String getAggregationTenants(Map<String, ?> coreplusContext) {
        return getContextProperty(coreplusContext, "aggregationTenants")
    }

    private String getImportResourceUrl(Map<String, ?> coreplusContext) {
        return getContextProperty(coreplusContext, "importResourceUrl")
    }

    /**
     * The only lookup that passes true as the third argument to getContextProperty.
     */
    private String getAggregationClasses(Map<String, ?> coreplusContext) {
        return getContextProperty(coreplusContext, "aggregationClasses", true)
    }
}
