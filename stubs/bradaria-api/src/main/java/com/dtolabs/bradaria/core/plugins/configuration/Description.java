// Stand-in for the Bradaria host API (not the real host): only the members the plugins call.
package com.dtolabs.bradaria.core.plugins.configuration;

import java.util.List;

public final class Description {
    public final String name;
    public final String title;
    public final String description;
    public final List<Property> properties;

    public Description(String name, String title, String description, List<Property> properties) {
        this.name = name;
        this.title = title;
        this.description = description;
        this.properties = properties;
    }

    /** One configuration property of a plugin. */
    public static final class Property {
        public final String type;
        public final String name;
        public final String title;
        public final String description;
        public final String defaultValue;

        public Property(String type, String name, String title, String description, String defaultValue) {
            this.type = type;
            this.name = name;
            this.title = title;
            this.description = description;
            this.defaultValue = defaultValue;
        }
    }
}
