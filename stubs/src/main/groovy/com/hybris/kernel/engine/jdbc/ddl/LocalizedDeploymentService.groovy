/*
 * Stand-in for the DDL kernel library, which no registry serves: only what the DDL generation
 * tasks call. 
 * Localized attributes live in a second table per type, keyed by item and language.
 */
package com.hybris.kernel.engine.jdbc.ddl

class LocalizedDeploymentService {
    String tableName(String typeTable) {
        return typeTable + 'lp'
    }
}
