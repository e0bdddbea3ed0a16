/*
 * Stand-in for the DDL kernel library, which no registry serves: only what the DDL generation
 * tasks call. 
 * The column that holds all attributes of a schemaless type, of the given SQL type.
 */
package com.hybris.kernel.engine.jdbc.ddl

class PropertyDeploymentService {
    static final String PROPERTIES_COLUMN = 'p_properties'
    String stringAttributeType

    PropertyDeploymentService(String stringAttributeType) {
        this.stringAttributeType = stringAttributeType
    }
}
