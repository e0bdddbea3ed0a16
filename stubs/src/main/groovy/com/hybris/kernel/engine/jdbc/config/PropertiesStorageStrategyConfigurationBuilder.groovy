/*
 * Stand-in for the DDL kernel library, which no registry serves: only what the DDL generation
 * tasks call. 
 * Gives each type its storage strategy: the default, except for the excluded type codes, which
 * keep their columns.
 */
package com.hybris.kernel.engine.jdbc.config

import com.hybris.kernel.typesystem.TypeSystem

class PropertiesStorageStrategyConfigurationBuilder {
    TypeSystem typeSystem
    PropertyStorageStrategy defaultStrategy
    Collection<String> excluded

    PropertiesStorageStrategyConfigurationBuilder(TypeSystem typeSystem, PropertyStorageStrategy defaultStrategy, Collection<String> excluded) {
        this.typeSystem = typeSystem
        this.defaultStrategy = defaultStrategy
        this.excluded = excluded ?: []
    }

    PropertyStorageStrategy strategyOf(String typeCode) {
        return excluded.contains(typeCode) ? PropertyStorageStrategy.COLUMN : defaultStrategy
    }
}
