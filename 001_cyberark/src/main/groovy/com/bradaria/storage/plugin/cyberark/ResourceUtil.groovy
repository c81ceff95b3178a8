/*
 * Turns a secret string into a storage resource tagged as a public key, a private key or a
 * password. createStorageResource tests the text against two PEM-style header patterns, public
 * first, and treats anything matching neither as a password. It then fills a metadata builder with
 * that type's entries and wraps the string's bytes in an in-memory stream carrying the metadata.
 */
package com.bradaria.storage.plugin.cyberark

import com.dtolabs.bradaria.core.storage.ResourceMeta
import com.dtolabs.bradaria.core.storage.ResourceMetaBuilder
import com.dtolabs.bradaria.core.storage.StorageUtil

import java.util.regex.Pattern

import org.bradaria.storage.api.Path
import org.bradaria.storage.api.Resource
import org.bradaria.storage.impl.ResourceBase

/**
 * Contains utilities for detecting key types and building storage resources.
 */
public class ResourceUtil {

    final static String PUBLIC_KEY_TYPE = "public"
    final static String PRIVATE_KEY_TYPE = "private"
    final static String PASSWORD_KEY_TYPE = "password"

    /**
     * Matches headers such as "-----BEGIN PUBLIC KEY-----" or "-----BEGIN RSA PUBLIC KEY-----": a
     * fifth dash or a space on each side, an optional single word before PUBLIC, an optional "
     * BLOCK" suffix, and case ignored.
     */
    final static Pattern PUBLIC_KEY_PREFIX_PATTERN = Pattern.compile(
            '^----(-|\\s)BEGIN(\\s\\w+\\s|\\s)PUBLIC KEY(\\sBLOCK)?(-|\\s)----',
            Pattern.CASE_INSENSITIVE
    )

    final static Pattern PRIVATE_KEY_PREFIX_PATTERN = Pattern.compile(
            '^----(-|\\s)BEGIN(\\s\\w+\\s|\\s)PRIVATE KEY(\\sBLOCK)?(-|\\s)----',
            Pattern.CASE_INSENSITIVE
    )

    /**
     * The ^ anchor, with no multiline flag, means the header must open the string, so any leading
     * text, even a space or newline, makes it a password.
     */
    public static boolean isPublicKey(String value) {
        return PUBLIC_KEY_PREFIX_PATTERN.matcher(value).find()
    }

    public static boolean isPrivateKey(String value) {
        return PRIVATE_KEY_PREFIX_PATTERN.matcher(value).find()
    }

    /**
     * Content and content length both come from the string's bytes in the platform default
     * charset, so the length counts bytes, not characters.
     */
    public static Resource<ResourceMeta> createStorageResource(Path path, String password) {
        String keyType = PASSWORD_KEY_TYPE

        //Determine the type of key this is.
        if (isPublicKey(password)) {
            keyType = PUBLIC_KEY_TYPE
        }
        else if (isPrivateKey(password)) {
            keyType = PRIVATE_KEY_TYPE
        }

        // This stays null only if keyType held none of the three constants, which the branches
        // above rule out.
        Resource resource = null
        ResourceMetaBuilder builder = new ResourceMetaBuilder()
        // One stream is created up front; only the single branch taken reads it.
        ByteArrayInputStream baiStream = new ByteArrayInputStream(password.bytes)
        if (keyType == PASSWORD_KEY_TYPE) {
            //Set the metadata for the passwords.
            builder.setMeta(CyberArkStoragePlugin.BRADARIA_DATA_TYPE, "password")
            builder.setMeta(CyberArkStoragePlugin.BRADARIA_CONTENT_TYPE, CyberArkStoragePlugin.PASSWORD_MIME_TYPE)
            // Passwords and private keys get a content mask of "content".
            builder.setMeta(CyberArkStoragePlugin.BRADARIA_CONTENT_MASK, "content")
            builder.setContentType(CyberArkStoragePlugin.PASSWORD_MIME_TYPE)
            builder.setContentLength(password.bytes.length)
            resource = new ResourceBase(path, StorageUtil.withStream(baiStream, builder.getResourceMeta()), false)

        } else if (keyType == PUBLIC_KEY_TYPE) {
            //Set the metadata for the public key
            builder.setMeta(CyberArkStoragePlugin.BRADARIA_KEY_TYPE, PUBLIC_KEY_TYPE)
            builder.setMeta(CyberArkStoragePlugin.BRADARIA_CONTENT_TYPE, CyberArkStoragePlugin.PUBLIC_KEY_MIME_TYPE)
            builder.setContentType(CyberArkStoragePlugin.PUBLIC_KEY_MIME_TYPE)
            builder.setContentLength(password.bytes.length)
            resource = new ResourceBase(path, StorageUtil.withStream(baiStream, builder.getResourceMeta()), false)

        } else if (keyType == PRIVATE_KEY_TYPE) {
            //Set the metadata for the private key
            builder.setMeta(CyberArkStoragePlugin.BRADARIA_KEY_TYPE, PRIVATE_KEY_TYPE)
            builder.setMeta(CyberArkStoragePlugin.BRADARIA_CONTENT_TYPE, CyberArkStoragePlugin.PRIVATE_KEY_MIME_TYPE)
            builder.setMeta(CyberArkStoragePlugin.BRADARIA_CONTENT_MASK, "content")
            builder.setContentType(CyberArkStoragePlugin.PRIVATE_KEY_MIME_TYPE)
            builder.setContentLength(password.bytes.length)
            resource = new ResourceBase(path, StorageUtil.withStream(baiStream, builder.getResourceMeta()), false)
        }

        return resource
    }
}
