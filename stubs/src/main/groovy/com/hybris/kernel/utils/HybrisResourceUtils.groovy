/*
 * Stand-in for the DDL kernel library, which no registry serves: only what the DDL generation
 * tasks call. 
 * Finds the domain XML files of extensions (<extension>-domain.xml), filters them by extension
 * name, validates them against the domain schema and reads their types.
 */
package com.hybris.kernel.utils

import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.Multimap
import com.hybris.kernel.typesystem.xml.Types

import javax.xml.XMLConstants
import javax.xml.transform.stream.StreamSource
import javax.xml.validation.SchemaFactory
import javax.xml.validation.Validator

class HybrisResourceUtils {
    static final String METADATA_DOMAIN_XML = '-domain.xml'

    static List<File> domains(File folder) {
        def files = []
        folder.eachFileRecurse { if (it.isFile()) files << it }
        return files.sort()
    }

    static List<File> filterMetadataDomain(List<File> files, String suffix) {
        return files.findAll { it.name.endsWith(suffix) }
    }

    static Multimap<String, File> extensions(List<File> files, Closure log) {
        Multimap<String, File> result = ArrayListMultimap.create()
        files.each {
            log(it)
            result.put(it.name - METADATA_DOMAIN_XML, it)
        }
        return result
    }

    static Multimap<String, File> filterExtensions(Multimap<String, File> extensions, List<String> only, List<String> excluded) {
        Multimap<String, File> result = ArrayListMultimap.create()
        extensions.entries().each {
            if ((!only || only.contains(it.key)) && !(excluded && excluded.contains(it.key))) {
                result.put(it.key, it.value)
            }
        }
        return result
    }

    static Validator validator(String xsd) {
        def schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(HybrisResourceUtils.getResource('/' + xsd))
        return schema.newValidator()
    }

    static Types unmarshall(Collection<File> files, Class<Types> type, Validator validator) {
        def result = new Types()
        files.each { file ->
            validator.validate(new StreamSource(file))
            Types.read(file).types.each { code, attributes -> result.types.computeIfAbsent(code) { [] }.addAll(attributes) }
        }
        return result
    }
}
