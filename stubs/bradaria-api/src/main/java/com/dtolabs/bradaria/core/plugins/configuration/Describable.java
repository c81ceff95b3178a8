// Stand-in for the Bradaria host API (not the real host): only the members the plugins call.
package com.dtolabs.bradaria.core.plugins.configuration;

public interface Describable {
    Description getDescription();
}
