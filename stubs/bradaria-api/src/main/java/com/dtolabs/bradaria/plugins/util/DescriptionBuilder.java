// Stand-in for the Bradaria host API (not the real host): only the members the plugins call.
package com.dtolabs.bradaria.plugins.util;

import com.dtolabs.bradaria.core.plugins.configuration.Description;
import java.util.ArrayList;
import java.util.List;

public final class DescriptionBuilder {
    private String name;
    private String title;
    private String description;
    private final List<Description.Property> properties = new ArrayList<>();

    public static DescriptionBuilder builder() {
        return new DescriptionBuilder();
    }

    public DescriptionBuilder name(String name) {
        this.name = name;
        return this;
    }

    public DescriptionBuilder title(String title) {
        this.title = title;
        return this;
    }

    public DescriptionBuilder description(String description) {
        this.description = description;
        return this;
    }

    public DescriptionBuilder property(PropertyBuilder property) {
        properties.add(property.build());
        return this;
    }

    public Description build() {
        return new Description(name, title, description, List.copyOf(properties));
    }
}
