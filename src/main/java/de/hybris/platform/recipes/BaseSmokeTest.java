/*
 * Extracts a bundled PhantomJS binary from the classpath into a temporary file and builds a
 * PhantomJS WebDriver that runs it. The macOS or Unix build is chosen by comparing the JVM's
 * reported OS name.
 */
package de.hybris.platform.recipes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.remote.DesiredCapabilities;

public class BaseSmokeTest {


    /**
     * Capability key that tells the PhantomJS driver where the executable lives.
     */
    private static String PHANTOM_BIN_PATH_PARAM = "phantomjs.binary.path";
    private static String PHANTOM_OSX_PATH = "phantomjs/osx/phantomjs";
    private static String PHANTOM_UNIX_PATH = "phantomjs/unix/phantomjs";

    public WebDriver getWebDriver() {

        // Any OS name other than "Mac OS X" selects the Unix build.
        URL resource = getClass().getClassLoader().getResource(isOsX() ? PHANTOM_OSX_PATH : PHANTOM_UNIX_PATH);
        File phantomJs = null;
        try (InputStream inputStream = resource.openStream()) {
            // The classpath resource may sit inside a jar, so it is copied to a real file that can
            // be marked executable.
            Path extractedPhantomjsBin = Files.createTempFile("phantomjs", "");
            extractedPhantomjsBin.toFile().deleteOnExit();

            Files.copy(inputStream, extractedPhantomjsBin, StandardCopyOption.REPLACE_EXISTING);
            phantomJs = extractedPhantomjsBin.toAbsolutePath().toFile();
            phantomJs.setExecutable(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        System.out.println("File: "+phantomJs);
        DesiredCapabilities capabilities = new DesiredCapabilities();
        capabilities.setCapability(PHANTOM_BIN_PATH_PARAM, phantomJs.toString());
        capabilities.setJavascriptEnabled(true);

        return new PhantomJSDriver(capabilities);
    }

    private boolean isOsX() {
        // Exact, case-insensitive match on the whole name.
        return System.getProperty("os.name").equalsIgnoreCase("Mac OS X");
    }

}
