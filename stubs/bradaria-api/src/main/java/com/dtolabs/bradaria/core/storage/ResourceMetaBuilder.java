// Stand-in for the Bradaria host API (not the real host): only the members the plugins call.
package com.dtolabs.bradaria.core.storage;

import java.util.HashMap;
import java.util.Map;

public class ResourceMetaBuilder {
    static final String CONTENT_TYPE = "Content-Type";
    static final String CONTENT_LENGTH = "Content-Length";
    private final Map<String, String> meta = new HashMap<>();

    public ResourceMetaBuilder setMeta(String key, String value) {
        meta.put(key, value);
        return this;
    }

    public ResourceMetaBuilder setContentType(String contentType) {
        return setMeta(CONTENT_TYPE, contentType);
    }

    public ResourceMetaBuilder setContentLength(long length) {
        return setMeta(CONTENT_LENGTH, Long.toString(length));
    }

    public Map<String, String> getResourceMeta() {
        return meta;
    }
}
