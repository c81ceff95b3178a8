// Stand-in for the Bradaria host API (not the real host): only the members the plugins call.
package com.dtolabs.bradaria.core.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public final class StorageUtil {
    private StorageUtil() {
    }

    public static ResourceMeta withStream(final InputStream stream, final Map<String, String> meta) {
        return new ResourceMeta() {
            public String getContentType() {
                return meta.get(ResourceMetaBuilder.CONTENT_TYPE);
            }

            public Map<String, String> getMeta() {
                return meta;
            }

            public InputStream getInputStream() {
                return stream;
            }

            public long writeContent(OutputStream out) throws IOException {
                return stream.transferTo(out);
            }
        };
    }
}
