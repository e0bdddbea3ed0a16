/*
 * Stand-in for the DDL kernel library, which no registry serves: only what the DDL generation
 * tasks call. 
 * Builds the DdlUtils model of the given types (a table per type with a PK column, a column per
 * attribute or one properties column for schemaless types, and a localized table) and lets the
 * platform write the create or the update DDL.
 */
package com.hybris.kernel.engine.jdbc.ddl

import com.hybris.kernel.engine.jdbc.config.PropertiesStorageStrategyConfigurationBuilder
import com.hybris.kernel.engine.jdbc.config.PropertyStorageStrategy
import org.apache.ddlutils.Platform
import org.apache.ddlutils.model.Column
import org.apache.ddlutils.model.Database
import org.apache.ddlutils.model.Table

import java.sql.Types

class DdlGenerator {
    Platform platform
    boolean delimited
    DeploymentService deploymentService
    LocalizedDeploymentService localizedDeploymentService
    PropertyDeploymentService propertyDeploymentService
    String schemaName
    PropertiesStorageStrategyConfigurationBuilder storageConfiguration

    DdlGenerator(Platform platform, String delimited, DeploymentService deploymentService, LocalizedDeploymentService localizedDeploymentService,
                 PropertyDeploymentService propertyDeploymentService, String schemaName, PropertiesStorageStrategyConfigurationBuilder storageConfiguration) {
        this.platform = platform
        this.delimited = Boolean.valueOf(delimited)
        this.deploymentService = deploymentService
        this.localizedDeploymentService = localizedDeploymentService
        this.propertyDeploymentService = propertyDeploymentService
        this.schemaName = schemaName
        this.storageConfiguration = storageConfiguration
        platform.setDelimitedIdentifierModeOn(this.delimited)
    }

    String getCreateDdl(Collection<String> typeCodes) {
        return platform.getCreateTablesSql(model(typeCodes), true, true)
    }

    String getUpdateDdl(Collection<String> typeCodes) {
        return platform.getAlterTablesSql(null, schemaName, null, model(typeCodes))
    }

    private Database model(Collection<String> typeCodes) {
        def database = new Database(name: schemaName ?: 'hybris')
        typeCodes.each { code ->
            def attributes = deploymentService.typeSystem.types[code]
            def typeTable = table(deploymentService.tableName(code), 'PK')
            def localized = attributes.findAll { it.localized }
            if (storageConfiguration.strategyOf(code) == PropertyStorageStrategy.SCHEMALESS) {
                typeTable.addColumn(column(PropertyDeploymentService.PROPERTIES_COLUMN, Types.VARCHAR, propertyDeploymentService.stringAttributeType))
            } else {
                (attributes - localized).each { typeTable.addColumn(column("p_" + it.name.toLowerCase(), deploymentService.jdbcType(it.type), null)) }
            }
            database.addTable(typeTable)
            if (localized) {
                def lpTable = table(localizedDeploymentService.tableName(typeTable.name), 'ITEMPK')
                lpTable.addColumn(column('LANGPK', Types.BIGINT, null, true))
                localized.each { lpTable.addColumn(column("p_" + it.name.toLowerCase(), deploymentService.jdbcType(it.type), null)) }
                database.addTable(lpTable)
            }
        }
        return database
    }

    private static Table table(String name, String pkColumn) {
        def table = new Table(name: name)
        table.addColumn(column(pkColumn, Types.BIGINT, null, true))
        return table
    }

    private static Column column(String name, int jdbcType, String sqlType, boolean primaryKey = false) {
        def column = new Column(name: name, typeCode: jdbcType, primaryKey: primaryKey, required: primaryKey)
        def size = sqlType =~ /\((\d+)\)/
        if (jdbcType == Types.VARCHAR) {
            column.size = size ? size[0][1] : '255'
        }
        return column
    }
}
