/*
 * Resets a configuration directory by copying local.properties and localextensions.xml into a
 * "backup" subfolder under timestamped names, then deleting the originals. It can later find the
 * newest properties backup by parsing those timestamp prefixes. Creating a fresh config is handed
 * to the Ant executor's createConfig target with the develop template.
 */
package de.hybris.installer.platformplugin.platform

import de.hybris.installer.platformplugin.HybrisAntExecutor

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class ConfigHandler {
    private static final String BACKUP_DIRNAME = "backup"
    private static final String PROPERTIES_FILE = "local.properties"
    private static final String EXTENSIONS_FILE = "localextensions.xml"

    private String configDir
    private HybrisAntExecutor antExecutor

    ConfigHandler(final String configDir, final HybrisAntExecutor antExecutor) {
        this.configDir = configDir
        this.antExecutor = antExecutor
    }

    /**
     * Both backups run before either delete, so a file is removed only after its copy has been
     * made.
     */
    public void resetConfig() {
        backup(configDir, PROPERTIES_FILE)
        backup(configDir, EXTENSIONS_FILE)

        deleteFromConfigDir(PROPERTIES_FILE)
        deleteFromConfigDir(EXTENSIONS_FILE)
    }

    private void backup(String configDirPath, String fileName) {
        def source = Paths.get(configDirPath, fileName)
        // backups are named <timestamp>.<fileName>
        def target = Paths.get(configDirPath, BACKUP_DIRNAME, "${System.currentTimeMillis()}.${fileName}")
        // Missing files are skipped, and the backup folder is created only when there is something
        // to copy.
        if (source.toFile().exists()) {
            createBackupFolderIfRequired()
            // Files.copy without options fails if the target name already exists.
            Files.copy(source, target)
        }
    }

    public File getLatestPropertiesBackupFile() {
        def path = getBackupDirectory()

        def files = new File(path.toString()).list()

        def latestBackupTime = 0
        def latestPropertiesBackupFile = null
        // Tracks the largest positive timestamp; names whose parse returns -1 never beat the
        // starting 0.
        files.each { file ->
            if (file.endsWith(PROPERTIES_FILE)) {
                def propertiesBackUpTime = getPropertiesBackupTime(file)
                if (propertiesBackUpTime > latestBackupTime) {
                    latestBackupTime = propertiesBackUpTime
                    latestPropertiesBackupFile = file
                }
            }
        }

        // Null means the folder held no properties backup with a usable positive timestamp.
        if (latestBackupTime == 0 || latestPropertiesBackupFile == null) {
            return null
        } else {
            return Paths.get(configDir, BACKUP_DIRNAME, latestPropertiesBackupFile).toFile()
        }
    }

    public Path getBackupDirectory() {
        return Paths.get(configDir, BACKUP_DIRNAME)
    }

    protected long getPropertiesBackupTime(String file) {
        // The pattern is a regex, so each dot matches any character; "123.local.properties" splits
        // to ["123"], giving 123.
        def time = file.split("." + PROPERTIES_FILE)
        // Text after the suffix leaves a second part, e.g. "123.local.properties.x", so the name
        // is rejected.
        if (time.size() != 1) {
            return -1
        }
        try {
            return time[0].toLong()
        } catch (Exception ignored) {
            return -1
        }
    }

    private void createBackupFolderIfRequired() {
        def backupFolder = Paths.get(configDir, BACKUP_DIRNAME)
        if (!backupFolder.toFile().exists()) {
            backupFolder.toFile().mkdir()
        }
    }

    private void deleteFromConfigDir(String fileName) {
        def file = Paths.get(configDir, fileName)
        if (file.toFile().exists()) {
            file.toFile().delete()
        }
    }

    public void createConfigDirIfNotExist() {
        antExecutor.execute("createConfig -Dinput.template=develop")
    }
}
