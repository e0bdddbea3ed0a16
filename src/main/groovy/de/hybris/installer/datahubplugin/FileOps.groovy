/*
 * Static file helpers for an installer: they find the first jar or war whose name starts with a
 * given prefix by a depth-first search through directory trees, zip a directory tree, and
 * recursively copy, delete, save or create files and directories. Each Path variant converts to
 * File and delegates, so both kinds share one search and one copy routine.
 */
package de.hybris.installer.datahubplugin

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class FileOps {
	static File findJarFileInDirs(Collection<File> dirs, String name) {
		return findFileInDirs(dirs, name, '.jar')
	}

	static File findJarFile(File dir, String name) {
		return findFile(dir, name, '.jar')
	}

	static Path findJarPathInDirs(Collection<Path> dirs, String name) {
		findPathInDirs(dirs, name, '.jar')
	}

	static Path findJarPath(Path dir, String name) {
		findPath(dir, name, '.jar')
	}

	static File findWarFile(File dir, String name) {
		return findFile(dir, name, '.war')
	}

	static Path findWarPath(Path dir, String name) {
		findPath(dir, name, '.war')
	}

	/**
	 * Directories are searched in collection order, and a later directory is tried only when
	 * earlier ones hold no match.
	 */
	static File findFileInDirs(Collection<File> dirs, String prefix, String suffix) {
		for (dir in dirs) {
			File jar = findFile(dir, prefix, suffix)
			if (jar != null) {
				return jar
			}
		}
		return null
	}

	/**
	 * The search follows listFiles order and descends into subdirectories as they appear, so a
	 * match deep in an early subdirectory beats a later sibling file; prefix "foo" with ".jar"
	 * matches both "foo-1.0.jar" and "foobar.jar".
	 */
	static File findFile(File dir, String prefix, String suffix) {
		if (dir) {
			for (f in dir.listFiles()) {
				if (f.directory) {
					File subsearchRes = findFile(f, prefix, suffix)
					if (subsearchRes) {
						return subsearchRes
					}
				} else {
					if (f.name.startsWith(prefix) && f.name.endsWith(suffix)) {
						return f
					}
				}
			}
		}
		return null
	}

	static Path findPathInDirs(Collection<Path> dirs, String prefix, String suffix) {
		for (dir in dirs) {
			Path jar = findPath(dir, prefix, suffix)
			if (jar != null) {
				return jar
			}
		}
		return null
	}

	static Path findPath(Path dir, String prefix, String suffix) {
		File f = dir ? findFile(dir.toFile(), prefix, suffix) : null
		return f?.toPath()
	}

	static def zip(File srcDir, File zipArc) {
		Path basePath = srcDir.toPath()
		ZipOutputStream zipOutput = new ZipOutputStream(new FileOutputStream(zipArc))
		try {
			// Entry names are relative to srcDir, so the archive holds its contents without srcDir
			// itself.
			srcDir.eachFileRecurse { file ->
				def pathFromSrc = basePath.relativize(file.toPath())
				if (file.isFile()) {
					zipOutput.putNextEntry(new ZipEntry(pathFromSrc.toString()))
					new FileInputStream(file).withStream { zipOutput << it }
				} else {
					// directories are stored as entries ending with a slash
					zipOutput.putNextEntry(new ZipEntry(pathFromSrc.toString() + '/'))
				}
			}
		} finally {
			zipOutput.close()
		}
	}

	static def deleteAll(File file) {
		if (file.isDirectory()) {
			// Children go first because deleting a non-empty directory fails; the result reflects
			// only the top-level file.
			file.eachFile { deleteAll it }
		}
		return file.delete()
	}

	static def copy(File src, File dest) {
		if (src.directory) {
			// Subdirectories of dest are created only once a file is copied into them, so empty
			// source directories are not reproduced.
			src.eachFile { copy it, new File(dest, it.getName()) }
		} else {
			// If dest is an existing directory, the file lands inside it under its own name;
			// otherwise dest is the target file.
			File destFile = dest.directory ? new File(dest, src.getName()) : dest
			if (!destFile.parentFile.exists()) {
				destFile.parentFile.mkdirs()
			}
			Files.copy(src.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
		}
	}

	static def copy(Path src, Path dest) {
		copy(src.toFile(), dest.toFile())
	}

	/**
	 * Overwrites any existing content, whereas append keeps it.
	 */
	static def save(File file, def content) {
		if (!file.exists()) {
			file.parentFile.mkdirs()
			file.createNewFile()
		}
		file.write(content)
		return file
	}

	static def append(File file, def content) {
		if (!file.exists()) {
			file.parentFile.mkdirs()
			file.createNewFile()
		}
		file.append(content)
		return file
	}

	static def createDir(File dir) {
		if (!dir.exists()) {
			dir.mkdirs()
		}
		return dir
	}
}
