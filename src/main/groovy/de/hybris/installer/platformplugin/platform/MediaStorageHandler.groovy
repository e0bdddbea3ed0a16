/*
 * Turns a nested configuration block for media storage into flat property writes on one shared
 * PropertiesHandler. Each storage-strategy method sets a new inner handler as its closure's
 * delegate and runs the closure, so calls inside the block go to that handler. The inner classes
 * are non-static, so they write through the outer propertiesHandler. AbstractStrategyHandler
 * builds the shared keys from a fixed strategy id, and each subclass supplies its own URL strategy
 * id. Nothing is returned: the only effect is the properties written, in call order.
 */
package de.hybris.installer.platformplugin.platform

import groovy.transform.ToString

@ToString(includeFields = true)
class MediaStorageHandler {

    /**
     * The only place settings go, both from this class and from every inner handler.
     */
    PropertiesHandler propertiesHandler

    MediaStorageHandler(PropertiesHandler propertiesHandler) {
        this.propertiesHandler = propertiesHandler
    }

    void localStorageStrategy(@DelegatesTo(LocalStorageStrategyHandler) Closure closure) {
        // Only the delegate is changed and the default owner-first resolution stays, so a method
        // name that also exists on the closure's owner runs there, not on the handler.
        closure.delegate = new LocalStorageStrategyHandler()
        closure()
    }

    void s3StorageStrategy(@DelegatesTo(S3StorageStrategyHandler) Closure closure) {
        closure.delegate = new S3StorageStrategyHandler()
        closure()
    }

    void azureStorageStrategy(@DelegatesTo(AzureStorageStrategyHandler) Closure closure) {
        closure.delegate = new AzureStorageStrategyHandler()
        closure()
    }

    void gridFsStorageStrategy(@DelegatesTo(GridFsStorageStrategyHandler) Closure closure) {
        closure.delegate = new GridFsStorageStrategyHandler()
        closure()
    }

    void defaultHashingDepth(int depth) {
        // Accepts 0 to 4 inclusive. For example, 5 or -1 throws before any property is written,
        // and 4 is stored as the string "4".
        if (depth < 0 || depth > 4) {
            throw new IllegalStateException("depth must be between 0 and 4")
        }

        propertiesHandler.property("media.default.hashing.depth", Integer.toString(depth))
    }

    /**
     * Disables the local file cache for media.
     */
    void disableLocalFileCache() {
        propertiesHandler.property("media.default.local.cache", "false")
    }

    abstract class AbstractStrategyHandler {
        /**
         * Fixed by each subclass constructor. It is written as-is as the value of the
         * storage-strategy keys and forms part of the global-settings prefix.
         */
        protected String storageStrategyId

        AbstractStrategyHandler(String storageStrategyId) {
            this.storageStrategyId = storageStrategyId
        }

        void defaultStorageStrategy() {
            // Makes this handler's strategy the default for all media.
            propertiesHandler.property("media.default.storage.strategy", storageStrategyId)
        }

        void defaultUrlStrategy() {
            // The id comes from the concrete subclass, for example "s3MediaURLStrategy" when
            // called inside an S3 block.
            propertiesHandler.property("media.default.url.strategy", getUrlStrategyId())
        }

        void cleanStorageOnInit(boolean cleanOnInit) {
            // Builds the same prefix as getGlobalSettingsPrefix. For local storage,
            // cleanStorageOnInit(true) writes
            // media.globalSettings.localFileMediaStorageStrategy.cleanOnInit = "true".
            propertiesHandler.property("media.globalSettings.${storageStrategyId}.cleanOnInit", Boolean.toString(cleanOnInit))
        }

        void folders(String... folderQualifiers) {
            // Writes one property per qualifier, in argument order. A call with no arguments
            // writes nothing, and a repeated qualifier writes the same key again.
            folderQualifiers.each {
                propertiesHandler.property("media.folder.${it}.storage.strategy", storageStrategyId)
            }
        }

        /**
         * Sets both the storage strategy and the URL strategy for each of the given folders.
         */
        void foldersWithUrlStrategy(String... folderQualifiers) {
            folderQualifiers.each {
                propertiesHandler.property("media.folder.${it}.storage.strategy", storageStrategyId)
                propertiesHandler.property("media.folder.${it}.url.strategy", getUrlStrategyId())
            }
        }

        /**
         * Each subclass returns a constant, and the local and GridFS handlers return the same id.
         */
        protected abstract String getUrlStrategyId()

        protected String getGlobalSettingsPrefix() {
            // Subclass setters add a suffix to this, so S3's bucketId ends up under
            // media.globalSettings.s3MediaStorageStrategy.bucketId.
            return "media.globalSettings.$storageStrategyId"
        }
    }

    class LocalStorageStrategyHandler extends AbstractStrategyHandler {

        LocalStorageStrategyHandler() {
            super("localFileMediaStorageStrategy")
        }

        /**
         * Sets the given directory as both the media read and the media replication directory.
         */
        void dir(String dir) {
            propertiesHandler.property("media.read.dir", dir)
            propertiesHandler.property("media.replication.dirs", dir)
        }

        @Override
        protected String getUrlStrategyId() {
            return "localMediaWebURLStrategy"
        }
    }

    class GridFsStorageStrategyHandler extends AbstractStrategyHandler {

        GridFsStorageStrategyHandler() {
            super("gridFsStorageStrategy")
        }

        void host(String host) {
            // Key becomes media.globalSettings.gridFsStorageStrategy.mongo.host. The value is
            // written unchanged, with no check.
            propertiesHandler.property("${getGlobalSettingsPrefix()}.mongo.host", host)
        }

        void port(int port) {
            // The int is written as a decimal string with no range check, unlike
            // defaultHashingDepth.
            propertiesHandler.property("${getGlobalSettingsPrefix()}.mongo.port", Integer.toString(port))
        }

        void dbName(String dbName) {
            propertiesHandler.property("${getGlobalSettingsPrefix()}.mongo.dbname", dbName)
        }

        void userName(String userName) {
            propertiesHandler.property("${getGlobalSettingsPrefix()}.mongo.username", userName)
        }

        void password(String password) {
            propertiesHandler.property("${getGlobalSettingsPrefix()}.mongo.password", password)
        }

        @Override
        protected String getUrlStrategyId() {
            // Same URL strategy id as LocalStorageStrategyHandler.
            return "localMediaWebURLStrategy"
        }
    }

    class AzureStorageStrategyHandler extends AbstractStrategyHandler {

        AzureStorageStrategyHandler() {
            super("windowsAzureBlobStorageStrategy")
        }

        void connection(String connectionString) {
            // The connection string is stored exactly as given, with no parsing or validation.
            propertiesHandler.property("${getGlobalSettingsPrefix()}.connection", connectionString)
        }

        void publicBaseUrl(String publicBaseUrl) {
            propertiesHandler.property("${getGlobalSettingsPrefix()}.public.base.url", publicBaseUrl)
        }

        void containerAddress(String container) {
            propertiesHandler.property("${getGlobalSettingsPrefix()}.containerAddress", container)
        }

        @Override
        protected String getUrlStrategyId() {
            return "windowsAzureBlobURLStrategy"
        }
    }

    class S3StorageStrategyHandler extends AbstractStrategyHandler {

        S3StorageStrategyHandler() {
            super("s3MediaStorageStrategy")
        }

        void bucketId(String bucketId) {
            propertiesHandler.property("${getGlobalSettingsPrefix()}.bucketId", bucketId)
        }

        void accessKey(String accessKey) {
            propertiesHandler.property("${getGlobalSettingsPrefix()}.accessKeyId", accessKey)
        }

        void secretAccessKey(String secretAccessKey) {
            propertiesHandler.property("${getGlobalSettingsPrefix()}.secretAccessKey", secretAccessKey)
        }

        void endPoint(String endPoint) {
            propertiesHandler.property("${getGlobalSettingsPrefix()}.endpoint", endPoint)
        }

        void urlSigned(boolean signed) {
            // Written as "true" or "false".
            propertiesHandler.property("${getGlobalSettingsPrefix()}.url.signed", Boolean.toString(signed))
        }

        void timeToLiveInMinutes(int minutes) {
            // Stored under the url.signed.validFor key, so it sits beside url.signed. The minute
            // count is written unchanged, with no range check.
            propertiesHandler.property("${getGlobalSettingsPrefix()}.url.signed.validFor", Integer.toString(minutes))
        }

        @Override
        protected String getUrlStrategyId() {
            return "s3MediaURLStrategy"
        }
    }
}
