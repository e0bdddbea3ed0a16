/*
 * Copies folder trees for Bootstrapper: either a whole folder's content, or everything except the
 * ystarter entry, so a module that holds ystarter can be copied without copying itself.
 */
package de.hybris.installer.setup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

public class FileSystemActions {

    public void copyEverythingExceptYStarterFromSourceFolderToTarget(Path source, Path target) throws IOException {
        Files.createDirectories(target);
        try (Stream<Path> entries = Files.list(source)) {
            for (Path entry : (Iterable<Path>) entries::iterator) {
                if ("ystarter".equals(entry.getFileName().toString())) {
                    continue;
                }
                if (Files.isDirectory(entry)) {
                    FileUtils.copyDirectory(entry.toFile(), target.resolve(entry.getFileName().toString()).toFile());
                } else {
                    FileUtils.copyFileToDirectory(entry.toFile(), target.toFile());
                }
            }
        }
    }

    public void copyEverythingFromFolderToFolder(Path source, Path target) throws IOException {
        FileUtils.copyDirectory(source.toFile(), target.toFile());
    }
}
