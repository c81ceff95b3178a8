/*
 * Holds shared constants: configuration property keys, names of secret and folder fields, metadata
 * header keys, MIME types, sentinel ids and template identifiers.
 */
package com.bradaria.storage.plugin.thycotic;

public interface ThycoticConstants {

    /**
     * These six keys are read in ThycoticStoragePlugin.configure and declared in
     * DescriptionProvider; renaming one here changes both places.
     */
    String THYCOTIC_PREFIX = "prefix";
    String THYCOTIC_SECRET_SERVER_ADDRESS = "address";
    String THYCOTIC_SECRET_SERVER_USERNAME = "username";
    String THYCOTIC_SECRET_SERVER_PASSWORD = "password";
    String THYCOTIC_SECRET_SERVER_DOMAIN = "domain";
    String ALLOW_SELF_SIGNED_CERT = "allowSelfSignedCert";
    String SECRET_ID = "secretId";
    String SECRET_TEMPLATE_ID = "secretTemplateId";
    String FOLDER_ID = "folderId";
    String SECRET_NAME = "secretName";
    String FOLDER_TYPE_ID = "folderTypeId";
    String PARENT_FOLDER_ID = "parentFolderId";
    String FOLDER_NAME = "folderName";
    String FOLDER_PATH = "folderPath";
    String RESPONSE_CODE = "responseCode";
    String RESPONSE_TEXT = "responseText";
    String BRADARIA_DATA_TYPE = "Bradaria-data-type";
    String BRADARIA_KEY_TYPE = "Bradaria-key-type";
    String BRADARIA_CONTENT_TYPE = "Bradaria-content-type";
    String BRADARIA_CONTENT_MASK = "Bradaria-content-mask";
    String PRIVATE_KEY_MIME_TYPE = "application/octet-stream";
    String PUBLIC_KEY_MIME_TYPE = "application/pgp-keys";
    String PASSWORD_MIME_TYPE = "application/x-bradaria-data-password";

    /**
     * Both sentinels are -1 as long values; fields of an interface are implicitly public static
     * final.
     */
    long INVALID_FOLDER_ID = -1l;
    long INVALID_SECRET_ID = -1l;
    /**
     * Template identifiers are kept as strings, not numbers.
     */
    String _passwordTemplateId = "2";
    String _sshKeyTemplateId = "6026";
    String _activeDirectoryTemplateId = "6001";
    String KEY_FILE_EXTENSION = ".key";
}
