// Stand-in for the Bradaria host API (not the real host): only the members the plugins call.
package com.dtolabs.bradaria.plugins.util;

import com.dtolabs.bradaria.core.plugins.configuration.Description;

public final class PropertyBuilder {
    private String type;
    private String name;
    private String title;
    private String description;
    private String defaultValue;

    public static PropertyBuilder builder() {
        return new PropertyBuilder();
    }

    public PropertyBuilder string(String name) {
        this.type = "String";
        this.name = name;
        return this;
    }

    public PropertyBuilder title(String title) {
        this.title = title;
        return this;
    }

    public PropertyBuilder description(String description) {
        this.description = description;
        return this;
    }

    public PropertyBuilder defaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public Description.Property build() {
        return new Description.Property(type, name, title, description, defaultValue);
    }
}
