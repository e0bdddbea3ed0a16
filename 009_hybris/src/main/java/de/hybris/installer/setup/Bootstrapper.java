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

/**
 * Builds a working tree under yStarterPath by running external mvn, git and unzip processes: Maven
 * artifacts, git sources and the commerce suite archive all end up under fixed folders.
 */
public class Bootstrapper {

    private final Path yStarterPath;
    private final String bambooBranchName;
    private CSModule cs;
    private List<Artifact> artifacts = new ArrayList<>();
    private List<Source> sources = new ArrayList<>();
    private Path targetHybrisDir = null;
    final String pathToHybris = "FetchedModules";
    final String pathToCSCompressed = "CS compressed";
    final String csDestination = "Commerce Suite";
    final String installerTempFolder = "installer/temp";
    final String installerArtifactFolder = installerTempFolder+"/artifacts";

    /**
     * Shared source of generated "ModuleFolder" numbers. It starts at 100, so the first name is
     * ModuleFolder101. It is atomic because artifact tasks increment it from pool threads.
     */
    AtomicInteger atomicInteger = new AtomicInteger(100);
    /**
     * Vector because pool tasks add to it concurrently.
     */
    final Vector<IllegalStateException> exceptions = new Vector<>();

    /**
     * Anything left in FetchedModules or installer/temp from an earlier run is deleted. Afterwards
     * installer/temp/artifacts and FetchedModules/hybris/bin exist.
     */
    public Bootstrapper(Path yStarterPath, String bambooBranchName) throws IOException {
        if (yStarterPath == null) {
            throw new IllegalStateException("Extension path could not be determined!");
        }
        this.yStarterPath = yStarterPath;
        this.targetHybrisDir = yStarterPath.resolve(pathToHybris);
        this.bambooBranchName = bambooBranchName;

        System.out.println("Recreating "+ targetHybrisDir.toString() +" directory");
        System.out.println("Recreating "+ yStarterPath.resolve(installerTempFolder).toString() +" directory");
        FileUtils.deleteDirectory(new File(targetHybrisDir.toString()));
        FileUtils.deleteDirectory(new File(yStarterPath.resolve(installerTempFolder).toString()));

        Files.createDirectories(yStarterPath.resolve(installerArtifactFolder));
        Files.createDirectories(yStarterPath.resolve(targetHybrisDir.resolve("hybris/bin")));
    }

    /**
     * setCSModule must have supplied a module with a URL first. Both folders are emptied before
     * the download, so unzip sees only this run's archive.
     */
    public void fetchAndExtractCS() throws IOException, InterruptedException {
        if (cs == null || cs.getCsUrl() == null) {
            throw new IllegalStateException("CS was not defined!");
        }

        String compressedPath = yStarterPath.resolve(pathToCSCompressed).toString();
        String destiantionPath = yStarterPath.resolve(csDestination).toString();

        System.out.println("Recreating "+ compressedPath +" directory");
        FileUtils.deleteDirectory(new File(yStarterPath.resolve(pathToCSCompressed).toString()));
        Files.createDirectories(yStarterPath.resolve(pathToCSCompressed));

        System.out.println("Recreating "+ destiantionPath +" directory");
        FileUtils.deleteDirectory(new File(destiantionPath));
        Files.createDirectories(yStarterPath.resolve(csDestination));

        downloadArtifactFromMavenRepo(cs.getCsUrl(), compressedPath);
        unzipCS(compressedPath, destiantionPath);
    }

    /**
     * Each artifact downloads into its own numbered folder, so parallel downloads never share a
     * folder before unzipping. Every artifact URL is checked before any task runs, so one bad
     * entry aborts with nothing fetched.
     */
    public void fetchModules() throws IOException, InterruptedException {
        ExecutorService taskExecutor = Executors.newFixedThreadPool(20);
        List<Callable<Object>> tasks = new ArrayList<>();

        for (Artifact artifact : artifacts) {
            if (artifact.getMvnUrl() == null || artifact.getMvnUrl().toString().isEmpty()) {
                throw new IllegalStateException("Artifact mvnUrl property is empty or null");
            }
            tasks.add(() -> {
                try {
                    String randomModuleName = "ModuleFolder" + String.valueOf(atomicInteger.incrementAndGet());
                    String randomTargetFolder = yStarterPath.resolve(installerArtifactFolder).toString() + "/" + randomModuleName;
                    downloadArtifactFromMavenRepo(artifact.getMvnUrl(), randomTargetFolder);
                    unzipExtensionFromArtifact(randomModuleName);
                } catch (Exception e) {
                    exceptions.add(new IllegalStateException(e));
                }
                return null;
            });
        }

        for (Source source: sources) {
            // Runs on the calling thread and fills in branch and folder name before the tasks read
            // them.
            prepareSourceTask(source);

            // Core sources are cloned into a temporary folder and merged into hybris/bin without
            // ystarter. Every other source is cloned into its own subfolder of hybris/bin.
            if (source.getUrl().contains("/platform/core")) {

                tasks.add(() -> {
                    FileSystemActions fileSystemActions = new FileSystemActions();
                    Files.createDirectories(yStarterPath.resolve(installerTempFolder+"/tempCore"));
                    cloneRepo(source.getUrl(), source.getBranch(), yStarterPath.resolve(installerTempFolder+"/tempCore").toString());
                    fileSystemActions.copyEverythingExceptYStarterFromSourceFolderToTarget(yStarterPath.resolve(installerTempFolder+"/tempCore/bin"),
                            targetHybrisDir.resolve("hybris/bin"));

                    return null;
                });

            } else {

                tasks.add(() -> {
                    try {
                        cloneRepo(source.getUrl(), source.getBranch(), yStarterPath.resolve(pathToHybris).resolve("hybris/bin").toString() + "/" + source
                                .getModuleTargetFolderName());
                    } catch (Exception e) {
                        exceptions.add(new IllegalStateException(e));
                    }

                    return null;
                });

            }
        }

        // invokeAll blocks until every task has finished. The timeout below is 20*60 = 1200
        // seconds.
        taskExecutor.invokeAll(tasks);
        taskExecutor.shutdown();

        if (!taskExecutor.awaitTermination(20*60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Fetching Modules failed to finish within 20 minutes");
        } else {
            if (!exceptions.isEmpty()) {
                // Only the first collected failure is thrown.
                for (IllegalStateException exception : exceptions) {
                    throw exception;
                }
            }
        }
    }

    /**
     * Requires a ystarter folder beside yStarterPath. If the parent has bin/platform, its bin is
     * merged straight into hybris/bin. Otherwise the parent, minus ystarter, goes into
     * hybris/bin/CurrentModule.
     */
    public void includeCurrentModuleIntoHybris() throws IOException, InterruptedException {
        if (Files.exists(yStarterPath.resolve("../ystarter"))) {
            //copy current module
            FileSystemActions fileSystemActions = new FileSystemActions();

            if(Files.exists(yStarterPath.resolve("../bin/platform"))) {
                fileSystemActions.copyEverythingFromFolderToFolder(yStarterPath.resolve("../bin"),
                        targetHybrisDir.resolve("hybris/bin"));
            } else {
                Files.createDirectories(yStarterPath.resolve(targetHybrisDir.resolve("hybris/bin/CurrentModule")));

                fileSystemActions.copyEverythingExceptYStarterFromSourceFolderToTarget(yStarterPath.getParent(),
                        targetHybrisDir.resolve("hybris/bin").resolve("CurrentModule"));
            }
        } else {
            throw new IllegalStateException("Current module does not follow ystarter folder structure convention. Aborting");
        }
    }

    /**
     * Uses maven-dependency-plugin copy, pinned to 2.10. Output goes to this JVM's console, and
     * the call blocks until mvn exits.
     */
    public void downloadArtifactFromMavenRepo(String mvnArtifact, String targetFolder) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("mvn", "org.apache.maven.plugins:maven-dependency-plugin:2.10:copy",
                "\"-Dartifact="+mvnArtifact+"\"",  "\"-DoutputDirectory="+targetFolder+"\"");
        pb.redirectErrorStream(true);
        pb.inheritIO();

        Process process = pb.start();

        process.waitFor();

        System.out.println("Downloaded artifact " + mvnArtifact + " from maven repo to " + targetFolder);
    }

    /**
     * Unpacks the download folder named randomModuleName into FetchedModules, so each archive's
     * own layout decides where extensions land.
     */
    public void unzipExtensionFromArtifact(String randomModuleName) throws IOException, InterruptedException {
        String extensionTargetDir = yStarterPath.resolve(pathToHybris).toString();
        String artifactPath = yStarterPath.resolve(installerArtifactFolder).toString()+ "/" + randomModuleName;
        ProcessBuilder pb = new ProcessBuilder("unzip", "-q",  artifactPath + "/*", "-d", extensionTargetDir);
        pb.redirectErrorStream(true);
        pb.inheritIO();

        Process process = pb.start();

        process.waitFor();

        System.out.println("Unzipped extensions " + randomModuleName + " from " + artifactPath + " to " + extensionTargetDir);
    }

    public void unzipCS(String csZipPath, String csTargetPath) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("unzip", "-q",  csZipPath + "/*", "-d", csTargetPath);
        pb.redirectErrorStream(true);
        pb.inheritIO();

        Process process = pb.start();

        process.waitFor();

        System.out.println("Unzipped commerce suite from " + csZipPath  + " to " + csTargetPath);
    }

    /**
     * Shallow single-branch clone. branch must be non-null; prepareSourceTask guarantees this for
     * sources.
     */
    public void cloneRepo(String url, String branch, String targetPath) throws IOException, InterruptedException {

        ProcessBuilder pb = new ProcessBuilder("git", "clone", "--depth", "1", "--branch", branch, url, targetPath);
        pb.redirectErrorStream(true);
        pb.inheritIO();

        Process process = pb.start();

        process.waitFor();

        System.out.println("Cloned from " + url  + " to " + targetPath );

    }

    /**
     * Mutates source. A missing branch becomes the bamboo branch if it exists remotely, otherwise
     * "develop"; if neither exists, this throws. A missing folder name becomes a generated
     * ModuleFolder<n>.
     */
    public void prepareSourceTask(Source source) throws IOException, InterruptedException {
        if (source.getUrl() == null) {
            throw new IllegalStateException("Source Url property was empty! ");
        }

        if (source.getBranch() == null || source.getBranch().isEmpty()) {

            if (bambooBranchName != null && !bambooBranchName.isEmpty()) {
                System.out.println("\"Branch name has not been set for the module: " + source.getUrl() +
                        ", assuming it is the same as the current bamboo repository branch name: \"" + bambooBranchName + "\"");
                if (checkIfBranchExists(source.getUrl(), bambooBranchName)) {
                    source.setBranch(bambooBranchName);
                } else {
                    System.out.println("Branch name has not been set for the module: " + source.getUrl()
                            + ", assumed it is the same as the current bamboo repository branch name: \"" + bambooBranchName
                            + " but could not found branch by this name, " +
                            "falling back to default 'develop' branch");
                    if (checkIfBranchExists(source.getUrl(), "develop")) {
                        source.setBranch("develop");
                    } else {
                        throw new IllegalStateException("Default develop branch does not exists for module " + source);
                    }
                }
            } else {
                System.out.println("Branch name has not been set for the module: " + source.getUrl()
                        + ", and recipe is not triggered on bamboo, falling back to default 'develop' branch");
                if (checkIfBranchExists(source.getUrl(), "develop")) {
                    source.setBranch("develop");
                } else {
                    throw new IllegalStateException("Default develop branch does not exists for module " + source);
                }
            }
        }

        if (source.getModuleTargetFolderName() == null || source.getModuleTargetFolderName().isEmpty()) {
            String randomModuleName = "ModuleFolder" + String.valueOf(atomicInteger.incrementAndGet());
            System.out.println("Module Target Folder Name has not been set for the module: " + source.getUrl() + ", generating one for you: " + randomModuleName + "\"");
            source.setModuleTargetFolderName(randomModuleName);
        }
    }

    private boolean checkIfBranchExists(String repo, String branch) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("git", "ls-remote", repo, branch);
        // stderr is merged so that the connection error text can be matched in the output below.
        pb.redirectErrorStream(true);

        Process process = pb.start();

        process.waitFor();

        BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));

        StringBuilder builder = new StringBuilder();
        String line = null;
        while ( (line = reader.readLine()) != null) {
            builder.append(line);
            builder.append(System.getProperty("line.separator"));
        }

        String result = builder.toString();
        // ls-remote prints nothing when no ref matches the branch
        if (result.trim().isEmpty() || result.contains("Could not read from remote repository")) {
            return false;
        } else {
            return true;
        }
    }

    public void addSource(Source source) {
        sources.add(source);
    }

    public void addArtifact(Artifact artifact) {
        artifacts.add(artifact);
    }

    public void setCSModule(CSModule csModule) {
        // The module can be set only once; a second call throws even with the same module.
        if (cs == null) {
            this.cs = csModule;
        } else {
            throw new IllegalStateException("CS module already defined!");
        }
    }

}
