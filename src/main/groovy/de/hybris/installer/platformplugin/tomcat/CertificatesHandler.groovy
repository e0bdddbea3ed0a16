/*
 * Holds an optional key store and trust store, each a path with a password, filled in by the
 * keyStore and trustStore calls and read back through the getters and the defined checks. Until
 * those calls run, every path and password is null.
 */
package de.hybris.installer.platformplugin.tomcat

import java.nio.file.Path

class CertificatesHandler {
    private Path keyStorePath
    private Path trustStorePath
    private String trustStorePassword
    private String keyStorePassword

    /**
     * A password left out defaults to the empty string, which isKeyStorePasswordDefined treats as
     * not defined. A null path or password is rejected with a NullPointerException.
     */
    void keyStore(Path path, String password = "") {
        this.keyStorePath = Objects.requireNonNull(path, "path mustn't be null")
        this.keyStorePassword = Objects.requireNonNull(password, "password mustn't be null")
    }

    void trustStore(Path path, String password = "") {
        this.trustStorePath = Objects.requireNonNull(path, "path mustn't be null")
        this.trustStorePassword = Objects.requireNonNull(password, "password mustn't be null")
    }


    boolean isTrustStoreDefined() {
        return this.trustStorePath != null
    }

    boolean isTrustStorePasswordDefined() {
        // Because of the trim, a whitespace-only password such as "  " counts as not defined.
        return this.trustStorePassword != null && !this.trustStorePassword.trim().isEmpty()
    }

    Path getTrustStorePath() {
        return this.trustStorePath
    }

    String getTrustStorePassword() {
        return this.trustStorePassword
    }

    boolean isKeyStorePathDefined() {
        return this.keyStorePath != null
    }

    boolean isKeyStorePasswordDefined() {
        return this.keyStorePassword != null && !this.keyStorePassword.trim().isEmpty()
    }

    String getKeyStorePassword() {
        return this.keyStorePassword
    }

    Path getKeyStorePath() {
        return this.keyStorePath
    }

}
