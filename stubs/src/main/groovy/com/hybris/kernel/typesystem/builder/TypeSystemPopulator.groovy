/*
 * Stand-in for the DDL kernel library, which no registry serves: only what the DDL generation
 * tasks call. 
 * Merges the types of each added extension into one type system; a later extension adds the
 * attributes it declares to a type of the same code.
 */
package com.hybris.kernel.typesystem.builder

import com.hybris.kernel.typesystem.TypeSystem
import com.hybris.kernel.typesystem.xml.Types

class TypeSystemPopulator {
    private Map<String, Types> extensions = new LinkedHashMap<>()

    void addExtension(String name, Types types) {
        extensions[name] = types
    }

    TypeSystem populate() {
        def typeSystem = new TypeSystem()
        extensions.each { name, types ->
            types.types.each { code, attributes ->
                typeSystem.types.computeIfAbsent(code) { typeSystem.extensionOfType[code] = name; [] }.addAll(attributes)
            }
        }
        return typeSystem
    }
}
