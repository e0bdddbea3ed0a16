/*
 * Stand-in for the DDL kernel library, which no registry serves: only what the DDL generation
 * tasks call. 
 * The types of one domain XML file: <types><type code=".."><attribute name=".." type=".."
 * localized="true|false"/></type></types>.
 */
package com.hybris.kernel.typesystem.xml

class Types {
    /** type code to its attributes, each a map of name, type and localized */
    Map<String, List<Map<String, Object>>> types = new LinkedHashMap<>()

    static Types read(File file) {
        def root = new XmlSlurper().parse(file)
        def result = new Types()
        root.type.each { type ->
            result.types[type.@code.text()] = type.attribute.collect {
                [name: it.@name.text(), type: it.@type.text() ?: 'java.lang.String', localized: it.@localized.text() == 'true']
            }
        }
        return result
    }
}
