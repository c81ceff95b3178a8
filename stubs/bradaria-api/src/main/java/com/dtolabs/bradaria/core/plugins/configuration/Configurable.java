// Stand-in for the Bradaria host API (not the real host): only the members the plugins call.
package com.dtolabs.bradaria.core.plugins.configuration;

import java.util.Properties;

public interface Configurable {
    void configure(Properties properties) throws ConfigurationException;
}
