// Stand-in for the Bradaria host API (not the real host): only the members the plugins call.
package com.dtolabs.bradaria.core.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/** Stored content with its metadata; the content can be read once. */
public interface ResourceMeta {
    String getContentType();

    Map<String, String> getMeta();

    InputStream getInputStream() throws IOException;

    long writeContent(OutputStream out) throws IOException;
}
