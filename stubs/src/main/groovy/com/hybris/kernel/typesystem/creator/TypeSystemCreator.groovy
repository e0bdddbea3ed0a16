/*
 * Stand-in for the DDL kernel library, which no registry serves: only what the DDL generation
 * tasks call. 
 * The base type system: the one root type every item table extends.
 */
package com.hybris.kernel.typesystem.creator

import com.hybris.kernel.typesystem.xml.Types

class TypeSystemCreator {
    Types createTypeSystem() {
        return new Types(types: ['Item': [[name: 'createdTS', type: 'java.util.Date', localized: false],
                                          [name: 'modifiedTS', type: 'java.util.Date', localized: false]]])
    }
}
