/*
 * Copies a file from a config directory into its backup subfolder under a timestamped name,
 * creating that folder on demand and skipping missing files.
 */
package de.hybris.installer.platformplugin.platform

import java.nio.file.Files
import java.nio.file.Paths

trait FileBackup {
	private static final String BACKUP_DIRNAME = "backup"

	void backup(String configDirPath, String fileName) {
		def source = Paths.get(configDirPath, fileName)
		// The millisecond prefix keeps repeated backups apart; Files.copy throws if that exact
		// name already exists.
		def target = Paths.get(configDirPath, BACKUP_DIRNAME, "${System.currentTimeMillis()}.${fileName}")
		if (source.toFile().exists()) {
			createBackupFolderIfRequired(configDirPath)
			Files.copy(source, target)
		}
	}

	private void createBackupFolderIfRequired(String configDirPath) {
		def backupFolder = Paths.get(configDirPath, BACKUP_DIRNAME)
		if (!backupFolder.toFile().exists()) {
			backupFolder.toFile().mkdir()
		}
	}
}
