/*
 * Prepares a hybris working tree under the starter path by deleting and recreating its working
 * folders and then filling them through external tools run as child processes: Maven's dependency
 * plugin downloads zipped artifacts, unzip extracts them, and shallow git clones pull source
 * repositories. Callers register one commerce suite module, any number of artifacts and sources,
 * then call fetchAndExtractCS, fetchModules and the include methods. The constructor must run
 * first, because it recreates the folders those steps write into. fetchModules runs one task per
 * artifact and source on a pool of 20 threads. The tasks record failures in a shared vector
 * instead of throwing, and fetchModules rethrows the first one after all tasks end.
 */
package de.hybris.installer.setup;

import de.hybris.installer.modules.Artifact;
import de.hybris.installer.modules.CSModule;
import de.hybris.installer.modules.Source;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

public class Bootstrapper {

    private final Path yStarterPath;
    private final String bambooBranchName;
    private CSModule cs;
    private List<Artifact> artifacts = new ArrayList<>();
    private List<Source> sources = new ArrayList<>();
    /**
     * The constructor always assigns this, to starter path plus FetchedModules, or throws before
     * doing so.
     */
    private Path targetHybrisDir = null;
    final String pathToHybris = "FetchedModules";
    final String pathToCSCompressed = "CS compressed";
    final String csDestination = "CommerceSuite";
    final String installerTempFolder = "installer/temp";
    final String installerArtifactFolder = "installer/temp/artifacts";
    /**
     * Shared by the artifact tasks and prepareSourceTask; incrementAndGet is atomic, so concurrent
     * callers get distinct numbers, and the first name handed out is ModuleFolder101.
     */
    AtomicInteger moduleFolderCounter = new AtomicInteger(100);
    /**
     * A synchronized Vector, because pool threads add to it concurrently while fetchModules runs.
     */
    final Vector<IllegalStateException> exceptions = new Vector<>();

    /**
     * Throws IllegalStateException for a null path; otherwise wipes FetchedModules and
     * installer/temp entirely, so each construction discards whatever a previous run left there.
     */
    public Bootstrapper(final Path yStarterPath, final String bambooBranchName) throws IOException {
        if (yStarterPath == null) {
            throw new IllegalStateException("Extension path could not be determined!");
        }
        this.yStarterPath = yStarterPath;
        this.targetHybrisDir = yStarterPath.resolve(pathToHybris);
        this.bambooBranchName = bambooBranchName;
        System.out.println("Recreating " + targetHybrisDir.toString() + " directory");
        System.out.println("Recreating " + yStarterPath.resolve(installerTempFolder).toString() + " directory");
        FileUtils.deleteDirectory(new File(targetHybrisDir.toString()));
        FileUtils.deleteDirectory(new File(yStarterPath.resolve(installerTempFolder).toString()));
        // Creating the artifacts folder also recreates its parent installer/temp.
        Files.createDirectories(yStarterPath.resolve(installerArtifactFolder));
        Files.createDirectories(yStarterPath.resolve(targetHybrisDir.resolve("hybris/bin")));
    }

    /**
     * Requires a prior setCSModule call with a non-null URL; otherwise it throws without touching
     * the disk.
     */
    public void fetchAndExtractCS() throws IOException, InterruptedException {
        if (cs != null && cs.getCsUrl() != null) {
            //Clear the directories
            final String compressedPath = yStarterPath.resolve(pathToCSCompressed).toString();
            final String destinationPath = yStarterPath.resolve(csDestination).toString();
            System.out.println("Recreating " + compressedPath + " directory");
            // Emptying the compressed folder first means the wildcard in unzipCS matches only the
            // archive downloaded on the next line.
            FileUtils.deleteDirectory(new File(yStarterPath.resolve(pathToCSCompressed).toString()));
            Files.createDirectories(yStarterPath.resolve(pathToCSCompressed));
            System.out.println("Recreating " + destinationPath + " directory");
            FileUtils.deleteDirectory(new File(destinationPath));
            Files.createDirectories(yStarterPath.resolve(csDestination));
            downloadArtifactFromMavenRepo(cs.getCsUrl(), compressedPath);
            unzipCS(compressedPath, destinationPath);
        } else {
            throw new IllegalStateException("CS was not defined!");
        }
    }

    /**
     * Validation and branch resolution run on the calling thread before any task starts, so a bad
     * artifact or source aborts the call before anything is downloaded or cloned.
     */
    public void fetchModules() throws IOException, InterruptedException {
        ExecutorService taskExecutor = Executors.newFixedThreadPool(20);
        List<Callable<Object>> tasks = new ArrayList<>();

        for (Artifact artifact : this.artifacts) {
            if (artifact.getMvnUrl() == null || artifact.getMvnUrl().isEmpty()) {
                throw new IllegalStateException("Artifact mvnUrl property is empty or null");
            }

            tasks.add(() -> {
                try {
                    // Each artifact gets its own folder, so unzipExtensionFromArtifact's wildcard
                    // picks up only that artifact's archive.
                    String randomModuleName = "ModuleFolder" + String.valueOf(this.moduleFolderCounter.incrementAndGet());
                    String randomTargetFolder = yStarterPath.resolve(this.installerArtifactFolder).toString() + '/' + randomModuleName;

                    downloadArtifactFromMavenRepo(artifact.getMvnUrl(), randomTargetFolder);

                    unzipExtensionFromArtifact(randomModuleName);
                } catch (Exception e) {
                    // Wrapping instead of rethrowing lets the remaining tasks keep running; the
                    // error is reported after the pool finishes.
                    this.exceptions.add(new IllegalStateException(e));
                }
                return null;
            });

        }
        for (Source source : this.sources) {
            // This may run git ls-remote and it fills in the branch and folder name that the
            // lambdas below read later, so it must precede adding the task.
            prepareSourceTask(source);
            // A core repository is cloned into a temporary folder, and the contents of its bin
            // folder are copied into hybris/bin rather than the repository being cloned as a
            // subfolder.
            if (source.getUrl().contains("/platform/core")) {
                tasks.add(() -> {
                    try {
                        FileSystemActions fileSystemActions = new FileSystemActions();
                        Files.createDirectories(yStarterPath.resolve(installerTempFolder + "/tempCore"));
                        cloneRepo(source.getUrl(), source.getBranch(), yStarterPath.resolve(installerTempFolder + "/tempCore").toString());
                        fileSystemActions.copyEverythingExceptYStarterFromSourceFolderToTarget(yStarterPath.resolve(installerTempFolder + "/tempCore/bin"), this.targetHybrisDir.resolve("hybris/bin"));
                    } catch (Exception e) {
                        this.exceptions.add(new IllegalStateException(e));
                    }
                    return null;
                });
            } else {
                tasks.add(() -> {
                    try {
                        // For example, a source with folder name ModuleFolder102 is cloned to
                        // FetchedModules/hybris/bin/ModuleFolder102 under the starter path.
                        cloneRepo(source.getUrl(), source.getBranch(), yStarterPath.resolve(pathToHybris).resolve("hybris/bin").toString() + '/' + source.getModuleTargetFolderName());
                    } catch (Exception e) {
                        this.exceptions.add(new IllegalStateException(e));
                    }
                    return null;
                });
            }
        }

        // invokeAll blocks until every task has completed, so awaitTermination afterwards only
        // waits for the pool threads to stop.
        taskExecutor.invokeAll(tasks);
        taskExecutor.shutdown();
        long extractMaxTimeInMin = 20;
        if (taskExecutor.awaitTermination(extractMaxTimeInMin * 60, TimeUnit.SECONDS)) {
            if (!this.exceptions.isEmpty()) {
                // The loop throws on its first element, so only the earliest recorded failure
                // reaches the caller, and the others are dropped.
                for (IllegalStateException exception : this.exceptions) {
                    throw exception;
                }
            }
        } else {
            throw new IllegalStateException("Fetching Modules failed to finish within " + extractMaxTimeInMin + " minutes");
        }
    }

    public void includeCurrentModuleIntoHybris() throws IOException, InterruptedException {
        includeCurrentFolder("hybris/bin/");
    }

    public void includeCurrentModuleIntoCommerceSuite() throws IOException, InterruptedException {
        includeCurrentFolder("../" + csDestination + "/hybris/bin/");
    }

    /**
     * Expects a folder named ystarter beside the starter path. If the parent holds bin/platform,
     * that platform is copied into the target; otherwise the parent, minus ystarter, is copied
     * into a CurrentModule folder. Targets resolve against FetchedModules, so the CommerceSuite
     * variant gives FetchedModules/../CommerceSuite/hybris/bin/, the CommerceSuite folder next to
     * FetchedModules.
     */
    private void includeCurrentFolder(final String target) throws IOException, InterruptedException {
//      This needs ystarter to be in the same dir
        if (Files.exists(yStarterPath.resolve("../ystarter"))) {
            FileSystemActions fileSystemActions = new FileSystemActions();
            if (Files.exists(yStarterPath.resolve("../bin/platform"))) {
                Files.createDirectories(targetHybrisDir.resolve(target + "platform"));
                fileSystemActions.copyEverythingFromFolderToFolder(yStarterPath.resolve("../bin/platform"), this.targetHybrisDir.resolve(target + "platform"));
            } else {
                Files.createDirectories(yStarterPath.resolve(targetHybrisDir.resolve(target + "CurrentModule")));
                fileSystemActions.copyEverythingExceptYStarterFromSourceFolderToTarget(yStarterPath.getParent(), this.targetHybrisDir.resolve(target + "CurrentModule"));
            }
        } else {
            throw new IllegalStateException("Current module does not follow ystarter folder structure convention. Aborting");
        }
    }

    public void downloadArtifactFromMavenRepo(String mvnArtifact, String targetFolder) throws IOException, InterruptedException {
        // Runs the dependency plugin's copy goal, which places the artifact given by its
        // coordinate string into the output directory.
        ProcessBuilder pb = new ProcessBuilder("mvn", "org.apache.maven.plugins:maven-dependency-plugin:2.10:copy",
                "-Dartifact=" + mvnArtifact, "-DoutputDirectory=" + targetFolder);
        pb.redirectErrorStream(true);
        // Child output goes straight to this process's console.
        pb.inheritIO();
        Process process = pb.start();
        // waitFor blocks until mvn exits; a non-zero code becomes an IllegalStateException naming
        // the command.
        checkExitCode(process.waitFor(), "mvn");
        System.out.println("Downloaded artifact " + mvnArtifact + " from maven repo to " + targetFolder);
    }

    public void unzipExtensionFromArtifact(String randomModuleName) throws IOException, InterruptedException {
        String extensionTargetDir = yStarterPath.resolve(pathToHybris).toString();
        String artifactPath = yStarterPath.resolve(installerArtifactFolder).toString() + '/' + randomModuleName;
        // No shell is involved, so the asterisk reaches unzip unexpanded and unzip matches the
        // archives in that folder itself; everything is extracted into FetchedModules.
        ProcessBuilder pb = new ProcessBuilder("unzip", "-q", artifactPath + "/*", "-d", extensionTargetDir);
        pb.redirectErrorStream(true);
        pb.inheritIO();
        Process process = pb.start();
        checkExitCode(process.waitFor(), "unzip");
        System.out.println("Unzipped extensions " + randomModuleName + " from " + artifactPath + " to " + extensionTargetDir);
    }

    public void unzipCS(String csZipPath, String csTargetPath) throws IOException, InterruptedException {
        // Same wildcard handling as unzipExtensionFromArtifact, applied to the commerce suite
        // archive folder.
        ProcessBuilder pb = new ProcessBuilder("unzip", "-q", csZipPath + "/*", "-d", csTargetPath);
        pb.redirectErrorStream(true);
        pb.inheritIO();
        Process process = pb.start();
        checkExitCode(process.waitFor(), "unzip");
        System.out.println("Unzipped commerce suite from " + csZipPath + " to " + csTargetPath);
    }

    public void cloneRepo(String url, String branch, String targetPath) throws IOException, InterruptedException {
        // A depth-1 clone fetches only the tip of the requested branch.
        ProcessBuilder pb = new ProcessBuilder("git", "clone", "--depth", "1", "--branch", branch, url, targetPath);
        pb.redirectErrorStream(true);
        pb.inheritIO();
        Process process = pb.start();
        checkExitCode(process.waitFor(), "git clone");
        System.out.println("Cloned from " + url + " to " + targetPath);
    }

    /**
     * Turns any non-zero exit status into an IllegalStateException, which the fetchModules tasks
     * catch and collect.
     */
    private void checkExitCode(int exitCode, String command) {
        if (exitCode != 0) {
            throw new IllegalStateException(command + " failed with exit code " + exitCode);
        }
    }

    /**
     * Fills in a missing branch and folder name on the source itself. Branch order: an explicit
     * branch must exist on the remote or this throws; an empty branch tries the build branch name
     * if one is set, then develop, then throws. For example, an empty branch with build branch
     * feature-x that the remote lacks ends with develop.
     */
    public void prepareSourceTask(Source source) throws IOException, InterruptedException {
        if (source.getUrl() == null) {
            throw new IllegalStateException("Source Url property was empty! ");
        }
        if (source.getBranch() == null || source.getBranch().isEmpty()) {
            if (this.bambooBranchName != null && !this.bambooBranchName.isEmpty()) {
                System.out.println("Branch name has not been set for the module: " + source.getUrl() + ", assuming it is the same as the current bamboo repository branch name: " + this.bambooBranchName);
                if (checkIfBranchExists(source.getUrl(), this.bambooBranchName)) {
                    source.setBranch(this.bambooBranchName);
                } else {
                    System.out.println("Assumed branch: " + this.bambooBranchName + " for " + source.getUrl() + " but could not found branch by this name, falling back to default 'develop' branch");
                    if (checkIfBranchExists(source.getUrl(), "develop")) {
                        source.setBranch("develop");
                    } else {
                        throw new IllegalStateException("Default develop branch does not exists for module " + source);
                    }
                }
            } else {
                System.out.println("Branch name has not been set for the module: " + source.getUrl() + ", and recipe is not triggered on bamboo, falling back to default 'develop' branch");
                if (checkIfBranchExists(source.getUrl(), "develop")) {
                    source.setBranch("develop");
                } else {
                    throw new IllegalStateException("Default develop branch does not exists for module " + source);
                }
            }
        } else {
            if (!checkIfBranchExists(source.getUrl(), source.getBranch())) {
                throw new IllegalStateException("The branch \"" + source.getBranch() + "\" does not exist for the repository: " + source.getUrl());
            }
        }

        // Generated names come from the same counter as artifact folders, so they never collide
        // with them.
        if (source.getModuleTargetFolderName() == null || source.getModuleTargetFolderName().isEmpty()) {
            String randomModuleName = "ModuleFolder" + String.valueOf(this.moduleFolderCounter.incrementAndGet());
            System.out.println("Module Target Folder Name has not been set for the module: " + source.getUrl() + ", generating one for you: " + randomModuleName + '"');
            source.setModuleTargetFolderName(randomModuleName);
        }
    }

    /**
     * Runs git ls-remote for the branch and collects its combined output; output is read only
     * after the process exits.
     */
    private boolean checkIfBranchExists(String repo, String branch) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("git", "ls-remote", repo, branch);
        pb.redirectErrorStream(true);
        // Output is not inherited here because it is read back and searched.
        Process process = pb.start();
        int exitCode = process.waitFor();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));
        StringBuilder builder = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
            builder.append(System.getProperty("line.separator"));
        }
        String result = builder.toString();
        // The branch counts as found if ls-remote succeeds and its name appears in the output.
        if (exitCode == 0 && result.contains(branch)) {
            return true;
        } else if (result.contains("Could not read from remote repository") || result.contains("Could not find remote branch")) {
            System.out.println("When checking if repo " + repo + " has branch:" + branch + "got an error message" + result);
            return false;
        } else return false;
    }

    /**
     * Sources are turned into tasks in the order they are added here.
     */
    public void addSource(Source source) {
        this.sources.add(source);
    }

    public void addArtifact(Artifact artifact) {
        this.artifacts.add(artifact);
    }

    /**
     * Only one assignment is allowed: a second non-null module throws, while passing null leaves
     * the field unset, so a later call still succeeds.
     */
    public void setCSModule(CSModule module) {
        if (this.cs == null) {
            this.cs = module;
        } else {
            throw new IllegalStateException("CS module already defined!");
        }
    }
}
