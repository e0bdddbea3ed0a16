/*
 * Stand-in for the DDL kernel library, which no registry serves: only what the DDL generation
 * tasks call. 
 * Maps a type to its table and an attribute's Java type to a JDBC type.
 */
package com.hybris.kernel.engine.jdbc.ddl

import com.hybris.kernel.typesystem.TypeSystem

import java.sql.Types

class DeploymentService {
    private static final Map<String, Integer> JDBC_TYPES = ['java.lang.Integer': Types.INTEGER, 'int': Types.INTEGER,
        'java.lang.Long': Types.BIGINT, 'long': Types.BIGINT, 'java.lang.Boolean': Types.BOOLEAN, 'boolean': Types.BOOLEAN,
        'java.lang.Double': Types.DOUBLE, 'double': Types.DOUBLE, 'java.math.BigDecimal': Types.DECIMAL,
        'java.util.Date': Types.TIMESTAMP]

    TypeSystem typeSystem

    DeploymentService(TypeSystem typeSystem) {
        this.typeSystem = typeSystem
    }

    String tableName(String typeCode) {
        return typeCode.toLowerCase()
    }

    int jdbcType(String javaType) {
        return JDBC_TYPES.getOrDefault(javaType, Types.VARCHAR)
    }
}
