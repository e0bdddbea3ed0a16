/*
 * Stand-in for the DDL kernel library, which no registry serves: only what the DDL generation
 * tasks call. 
 * All types of the base type system and the extensions, with the extension each came from.
 */
package com.hybris.kernel.typesystem

class TypeSystem {
    Map<String, List<Map<String, Object>>> types = new LinkedHashMap<>()
    Map<String, String> extensionOfType = [:]

    Set<String> getManagedObjectTypeCodes() {
        return types.keySet()
    }
}
