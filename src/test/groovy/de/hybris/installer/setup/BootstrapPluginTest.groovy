/*
 * Tests fetching modules for a recipe: a git branch cloned into a chosen folder, a zipped Maven
 * artifact and a commerce suite unzipped, and the module itself copied in. It also tests that a
 * missing branch, a missing artifact or a core without a bin folder stop the fetch, and that a
 * full gradlew run takes its branch from a Bamboo environment variable. The git repository and the
 * zip artifact are built once for the whole class with the git, zip and mvn command-line tools,
 * which must be on the path. Each test then builds its own recipe project under a new temporary
 * folder.
 */
package de.hybris.installer.setup

import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertTrue
import static org.junit.Assert.fail

/**
 * Runs hybrisModules from a recipe in <module>/ystarter/<recipe>, with a git repository made here
 * and a zip installed into the local Maven repository, so nothing leaves this machine.
 */
class BootstrapPluginTest {

    /**
     * Coordinates group:artifact:version:packaging. They are split for install-file and used
     * unchanged as mvnUrl and csUrl.
     */
    static final String ZIP_ARTIFACT = 'installer.test:bootstrap-module:1.0:zip'

    /**
     * This folder lives for the whole class and holds the repository and the zip, while temp is
     * renewed for each test.
     */
    @ClassRule
    public static TemporaryFolder shared = new TemporaryFolder()

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    static String gitUrl

    /**
     * The output is read fully before waitFor, so a full pipe cannot block the process. A nonzero
     * exit fails with the merged output as the message.
     */
    static void sh(File dir, String... command) {
        def process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start()
        String output = process.inputStream.text
        assertEquals(output, 0, process.waitFor())
    }

    @BeforeClass
    static void makeRepositoryAndArtifact() {
        File repo = shared.newFolder('repo')
        new File(repo, 'develop.txt').text = 'develop'
        // develop holds develop.txt and feature adds feature.txt, so the presence of feature.txt
        // shows the feature branch was fetched. The -c options let commits work without a global
        // git identity.
        sh(repo, 'git', 'init', '-q', '-b', 'develop')
        sh(repo, 'git', 'add', '.')
        sh(repo, 'git', '-c', 'user.name=t', '-c', 'user.email=t@t', 'commit', '-q', '-m', 'develop')
        sh(repo, 'git', 'checkout', '-q', '-b', 'feature')
        new File(repo, 'feature.txt').text = 'feature'
        sh(repo, 'git', 'add', '.')
        sh(repo, 'git', '-c', 'user.name=t', '-c', 'user.email=t@t', 'commit', '-q', '-m', 'feature')
        gitUrl = 'file://' + repo.absolutePath

        // The zip command runs from inside the zip folder, so the entries start at
        // hybris/bin/custom.
        File content = shared.newFolder('zip', 'hybris', 'bin', 'custom')
        new File(content, 'extensioninfo.xml').text = '<extensioninfo/>'
        sh(shared.root, 'sh', '-c', 'cd zip && zip -qr ../module.zip hybris')
        String[] coordinates = ZIP_ARTIFACT.split(':')
        // Installs the zip into the local Maven repository, so fetching it needs no network.
        sh(shared.root, 'mvn', '-B', '-q', 'install:install-file', '-Dfile=module.zip', "-DgroupId=${coordinates[0]}",
                "-DartifactId=${coordinates[1]}", "-Dversion=${coordinates[2]}", '-Dpackaging=zip')
    }

    /**
     * Set by recipe(); fetched() and the asserts below read under it, so recipe() must run first.
     */
    private File module

    /**
     * The recipe lives in module/ystarter/recipe, and fetched modules land in
     * module/ystarter/FetchedModules.
     */
    private Project recipe() {
        module = temp.newFolder('module')
        File recipeDir = new File(module, 'ystarter/recipe')
        recipeDir.mkdirs()
        Project project = ProjectBuilder.builder().withProjectDir(recipeDir).build()
        project.pluginManager.apply(BootstrapPlugin)
        return project
    }

    private File fetched(String path) {
        new File(module, "ystarter/FetchedModules/${path}")
    }

    @Test
    void fetchesGitSourceIntoItsTargetFolder() {
        // moduleTargetFolderName picks the folder under hybris/bin that the feature branch is
        // cloned into.
        recipe().hybrisModules { src { url gitUrl; branch 'feature'; moduleTargetFolderName 'mymodule' } }.fetchModules()
        assertEquals('feature', fetched('hybris/bin/mymodule/feature.txt').text)
    }

    @Test
    void missingBranchStopsTheFetchWithAnError() {
        try {
            recipe().hybrisModules { src { url gitUrl; branch 'nosuchbranch' } }.fetchModules()
            fail()
        } catch (IllegalStateException e) {
            assertTrue(e.message.contains('"nosuchbranch" does not exist'))
        }
    }

    @Test
    void failedDownloadOrCoreCopyStopsTheFetchWithAnError() {
        // This core repository has no bin folder, so a source fetch of it fails when its core is
        // copied.
        File core = shared.newFolder('platform', 'core')
        new File(core, 'readme.txt').text = 'no bin folder'
        sh(core, 'git', 'init', '-q', '-b', 'develop')
        sh(core, 'git', 'add', '.')
        sh(core, 'git', '-c', 'user.name=t', '-c', 'user.email=t@t', 'commit', '-q', '-m', 'core')
        // Two failing cases: an artifact that is not in the repository, and the core without a bin
        // folder. temp is recreated after each, because recipe() creates the module folder anew
        // and newFolder fails if it already exists.
        [{ artifact { mvnUrl 'installer.test:no-such-module:1.0:zip' } },
         { src { url 'file://' + core.absolutePath } }].each { modules ->
            try {
                recipe().hybrisModules(modules).fetchModules()
                fail()
            } catch (IllegalStateException expected) {
            }
            temp.delete()
            temp.create()
        }
    }

    @Test
    void fetchesMavenArtifactAndUnzipsIt() {
        recipe().hybrisModules { artifact { mvnUrl ZIP_ARTIFACT } }.fetchModules()
        assertTrue(fetched('hybris/bin/custom/extensioninfo.xml').exists())
    }

    @Test
    void fetchesAndUnzipsCommerceSuite() {
        recipe().hybrisModules { commerceSuite { csUrl ZIP_ARTIFACT } }.getCommerceSuite()
        assertTrue(new File(module, 'ystarter/CommerceSuite/hybris/bin/custom/extensioninfo.xml').exists())
    }

    @Test
    void includesCurrentModuleWithoutYstarter() {
        def modules = recipe().hybrisModules {}
        new File(module, 'extensioninfo.xml').text = 'current'
        // The module is copied as CurrentModule into both FetchedModules and CommerceSuite,
        // leaving out its ystarter folder.
        modules.includeCurrentModuleIntoHybris()
        modules.includeCurrentModuleIntoCommerceSuite()
        assertEquals('current', fetched('hybris/bin/CurrentModule/extensioninfo.xml').text)
        assertFalse(fetched('hybris/bin/CurrentModule/ystarter').exists())
        assertTrue(new File(module, 'ystarter/CommerceSuite/hybris/bin/CurrentModule/extensioninfo.xml').exists())

        // Once the module has bin/platform, its contents land at hybris/bin/platform.
        new File(module, 'bin/platform').mkdirs()
        new File(module, 'bin/platform/build.xml').text = 'platform'
        modules.includeCurrentModuleIntoHybris()
        assertEquals('platform', fetched('hybris/bin/platform/build.xml').text)
    }

    @Test
    void recipeTakesBranchFromBambooVariableThroughGradlew() {
        File recipeDir = new File(temp.newFolder('module'), 'ystarter/modules')
        recipeDir.mkdirs()
        // Copies the real recipe and runs it through the installer's gradlew in a separate
        // process, with paths relative to the working directory.
        new File(recipeDir, 'build.gradle').text = new File('installer/recipes/modules/build.gradle').text
        def pb = new ProcessBuilder(new File('installer/gradlew').absolutePath, '-p', recipeDir.absolutePath, 'setup',
                "-PsrcUrl=${gitUrl}", '-PsrcFolder=fromenv').redirectErrorStream(true)
        // No branch is passed as a property, so feature.txt can only appear if the recipe reads
        // the branch from this variable.
        pb.environment().put('bamboo_planRepository_branchName', 'feature')
        def process = pb.start()
        String output = process.inputStream.text
        assertEquals(output, 0, process.waitFor())
        assertTrue(new File(recipeDir, '../FetchedModules/hybris/bin/fromenv/feature.txt').exists())
    }
}
