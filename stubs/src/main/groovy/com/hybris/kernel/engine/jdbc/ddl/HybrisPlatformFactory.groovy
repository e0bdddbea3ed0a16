/*
 * Stand-in for the DDL kernel library, which no registry serves: only what the DDL generation
 * tasks call. 
 * Picks the DdlUtils platform for a live database from its JDBC URL and binds it to the data
 * source, so update DDL compares against the tables there.
 */
package com.hybris.kernel.engine.jdbc.ddl

import org.apache.ddlutils.Platform
import org.apache.ddlutils.PlatformFactory
import org.apache.ddlutils.PlatformUtils

import javax.sql.DataSource

class HybrisPlatformFactory {
    DataSource dataSource
    String jdbcUrl

    HybrisPlatformFactory(DataSource dataSource, String jdbcUrl) {
        this.dataSource = dataSource
        this.jdbcUrl = jdbcUrl
    }

    Platform createPlatform() {
        Platform platform = PlatformFactory.createNewPlatformInstance(new PlatformUtils().determineDatabaseType(null, jdbcUrl))
        platform.setDataSource(dataSource)
        return platform
    }
}
