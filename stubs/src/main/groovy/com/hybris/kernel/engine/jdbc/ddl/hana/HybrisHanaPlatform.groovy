/*
 * Stand-in for the DDL kernel library, which no registry serves: only what the DDL generation
 * tasks call. 
 * DdlUtils has no HANA platform: this one builds on the SapDB platform and writes CREATE COLUMN
 * TABLE or CREATE ROW TABLE, leaving out non-unique indexes when asked to.
 */
package com.hybris.kernel.engine.jdbc.ddl.hana

import org.apache.ddlutils.model.Database
import org.apache.ddlutils.platform.sapdb.SapDbPlatform

class HybrisHanaPlatform extends SapDbPlatform {
    boolean columnStorage
    boolean onlyUniqueIndexes

    static HybrisHanaPlatform build(boolean columnStorage, boolean onlyUniqueIndexes) {
        return new HybrisHanaPlatform(columnStorage: columnStorage, onlyUniqueIndexes: onlyUniqueIndexes)
    }

    @Override
    String getName() {
        return 'hana'
    }

    @Override
    String getCreateTablesSql(Database model, boolean dropTablesFirst, boolean continueOnError) {
        if (onlyUniqueIndexes) {
            model.tables.each { table -> table.nonUniqueIndices.each { table.removeIndex(it) } }
        }
        return super.getCreateTablesSql(model, dropTablesFirst, continueOnError)
                .replace('CREATE TABLE', columnStorage ? 'CREATE COLUMN TABLE' : 'CREATE ROW TABLE')
    }
}
