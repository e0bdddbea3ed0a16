/*
 * Generates SQL DDL scripts from the metadata domain files of extensions and writes them to an
 * output chosen by the configured output settings. Both createDrop and update call
 * prepareUpdateArtifacts. That method first adds jars from an optional WAR to the context class
 * loader, then resolves a DdlUtils Platform and builds a TypeSystem from the base type system plus
 * each selected extension's domain XML. generator then combines that pair with inherited
 * properties into a DdlGenerator. update differs in that it builds a Hikari DataSource, so the
 * platform comes from a factory bound to a real database connection.
 */
package de.hybris.installer.plugin.ddlgenerator

import com.google.common.collect.Iterables
import com.hybris.kernel.engine.jdbc.config.PropertiesStorageStrategyConfigurationBuilder
import com.hybris.kernel.engine.jdbc.config.PropertyStorageStrategy
import com.hybris.kernel.engine.jdbc.ddl.DdlGenerator
import com.hybris.kernel.engine.jdbc.ddl.DeploymentService
import com.hybris.kernel.engine.jdbc.ddl.HybrisPlatformFactory
import com.hybris.kernel.engine.jdbc.ddl.LocalizedDeploymentService
import com.hybris.kernel.engine.jdbc.ddl.PropertyDeploymentService
import com.hybris.kernel.engine.jdbc.ddl.hana.HybrisHanaPlatform
import com.hybris.kernel.typesystem.TypeSystem
import com.hybris.kernel.typesystem.builder.TypeSystemPopulator
import com.hybris.kernel.typesystem.creator.TypeSystemCreator
import com.hybris.kernel.typesystem.xml.Types
import com.zaxxer.hikari.HikariDataSource
import groovy.transform.ToString
import javax.sql.DataSource
import javax.xml.validation.Validator
import org.apache.commons.collections.CollectionUtils
import org.apache.ddlutils.Platform
import org.apache.ddlutils.PlatformFactory
import org.gradle.api.Project

import static com.hybris.kernel.utils.HybrisResourceUtils.*

@ToString(includeSuper = true, includeFields = true)
class DdlGenerationTasks extends BasicProperties {

    DdlGenerationTasks(Project project) {
        super(project)
    }

    /**
     * logs the `create table` DDL commands to generate all extensions tables into a file.
     */
    def createDrop() {
        PrintStream output = output outputType, outputFolder, "create_drop_${filePrefix}", databaseType
        // databaseType itself is the init object here, so the platform is picked by name unless
        // the type is hana.
        def artifacts = prepareUpdateArtifacts databaseType
        def typeSystem = artifacts[0]
        def platform = artifacts[1]
        // No schema name is passed, so the generator receives null, and the create DDL covers
        // every managed object type code.
        output.println(generator(typeSystem, platform).getCreateDdl(typeSystem.getManagedObjectTypeCodes()))
    }

    /**
     * logs the `create table/alter table` DDL commands to update (or create) the database to the fresh state of the extension metadata domains.
     */
    def update() {
        PrintStream output = output outputType, outputFolder, "update_${filePrefix}", databaseType

        // The connection properties use schemaName as the database user.
        DataSource dataSource = new HikariDataSource()
        dataSource.setDataSourceProperties([
            url             : jdbcConnectionUrl,
            user            : schemaName,
            password        : password
        ] as Properties)
        dataSource.setDataSourceClassName(datasourceClassName)
        // Because a factory is supplied, prepareUpdateArtifacts takes the platform from it and
        // skips both the hana and the by-name branches.
        HybrisPlatformFactory hPlatformFactory = new HybrisPlatformFactory(dataSource, jdbcConnectionUrl)
        def artifacts = prepareUpdateArtifacts(dataSource, hPlatformFactory)
        def typeSystem = artifacts[0]
        def platform = artifacts[1]
        output.println(generator(typeSystem, platform, schemaName).getUpdateDdl(typeSystem.getManagedObjectTypeCodes()))
        dataSource.close()
    }

    private prepareUpdateArtifacts(Object platformInitObject, HybrisPlatformFactory hPlatformfactory = null) {
        // This must run before unmarshalling, so that classes from the WAR's jars can be resolved
        // through the context class loader.
        addWarLibToClasspath()

        Validator validator = validator 'domain.xsd'
        // Setting both filters is rejected; either list may be empty on its own.
        if (!CollectionUtils.isEmpty(extensionsExcluded) && !CollectionUtils.isEmpty(extensionsOnly)) {
            throw new RuntimeException("specify 'extensions.only' OR 'extension.excluded', not both")
        }
        // hana is accepted even when DdlUtils does not support it, because it has its own platform
        // builder below.
        if ('hana'.equalsIgnoreCase(databaseType) || PlatformFactory.isPlatformSupported(databaseType)) {
            Platform platform = null
            if (hPlatformfactory != null) {
                platform = hPlatformfactory.createPlatform()
            } else if ('hana'.equalsIgnoreCase(databaseType)) {
                // Column storage is used only when hanaStorage equals the column constant.
                platform = HybrisHanaPlatform.build(hanaStorage == BasicProperties.HanaStorageType.column, hanaOnlyUniqueIndexes)
            } else {
                platform = PlatformFactory.createNewPlatformInstance(platformInitObject)
            }
            TypeSystemPopulator populator = new TypeSystemPopulator()
            // The base type system is registered first under a fixed name, before any extension.
            populator.addExtension 'hybris-type-system', new TypeSystemCreator().createTypeSystem()
            def myExtensions = extensions(filterMetadataDomain(domains(inputFolder), METADATA_DOMAIN_XML)) { input ->
                log input
            }
            // Each entry pairs an extension name with the domain input that is unmarshalled and
            // validated against domain.xsd.
            for (Map.Entry extension in filterExtensions(myExtensions, extensionsOnly, extensionsExcluded).asMap().entrySet()) {
                log "extension: ${extension.getKey()}"
                populator.addExtension extension.getKey(), unmarshall(extension.getValue(), Types, validator)
            }
            TypeSystem typeSystem = populator.populate()
            // Callers read this two-element list by position: the type system at index 0 and the
            // platform at index 1.
            return [typeSystem, platform]
        } else {
            throw new RuntimeException(databaseType + ' not supported')
        }
    }

    private DdlGenerator generator(TypeSystem typeSystem, Platform platform, String schemaName = null) {

        // schemalessDefault must exactly match a PropertyStorageStrategy constant name, or valueOf
        // throws IllegalArgumentException.
        new DdlGenerator(
                platform,
                String.valueOf(delimited),
                new DeploymentService(typeSystem),
                new LocalizedDeploymentService(),
                new PropertyDeploymentService(schemalessStringAttributeType),
                schemaName,
                new PropertiesStorageStrategyConfigurationBuilder(typeSystem, PropertyStorageStrategy.valueOf(schemalessDefault), schemalessExcluded)
        )
    }

    private String extractWar() {
        File warFile = getWarFile()
        if (warFile != null) {
            log("Extracting ${warFile.absolutePath}")
            // The WAR is unpacked into tmp under the output folder; overwrite false leaves files
            // already there unchanged.
            String extractedWarFolder = "${getOutputFolder().absolutePath}/tmp"
            def ant = new AntBuilder()
            ant.unzip(src: "${warFile.absolutePath}", dest: "${extractedWarFolder}", overwrite: "false")
            return "${extractedWarFolder}"
        }
        // A null result means no WAR is configured, so addWarLibToClasspath leaves the class
        // loader untouched.
        return null
    }

    private void addWarLibToClasspath() {
        String extractedWarFolder = extractWar()
        if (extractedWarFolder == null) {
            return
        }
        // The regex find keeps only files whose path ends in .jar.
        Collection warDependencyJars = new File("${extractedWarFolder}/WEB-INF/lib").listFiles().findAll { it =~ '\\.jar$' }
        // The new URLClassLoader delegates to the previous context loader as its parent, so each
        // call adds one more layer.
        Thread.currentThread().setContextClassLoader(URLClassLoader.newInstance(Iterables.toArray(Iterables.transform(warDependencyJars, { File input -> input.toURI().toURL() }), URL), Thread.currentThread().getContextClassLoader()))
    }
}
