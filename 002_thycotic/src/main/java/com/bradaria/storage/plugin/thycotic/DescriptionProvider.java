/*
 * Builds the "thycotic-storage" configuration description with six string properties keyed by
 * ThycoticConstants: prefix, server address, username, password, self-signed flag and domain.
 */
package com.bradaria.storage.plugin.thycotic;

import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.ALLOW_SELF_SIGNED_CERT;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.THYCOTIC_PREFIX;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.THYCOTIC_SECRET_SERVER_ADDRESS;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.THYCOTIC_SECRET_SERVER_DOMAIN;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.THYCOTIC_SECRET_SERVER_PASSWORD;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.THYCOTIC_SECRET_SERVER_USERNAME;

import com.dtolabs.bradaria.core.plugins.configuration.Description;
import com.dtolabs.bradaria.plugins.util.DescriptionBuilder;
import com.dtolabs.bradaria.plugins.util.PropertyBuilder;

public class DescriptionProvider {
    /**
     * Builds a new Description on every call. The property keys must match the ones configure
     * reads, or settings entered by the user never reach AuthToken.
     */
    public static Description getDescription() {
	// Only prefix, address and the self-signed flag have defaults. The flag is a string that
	// configure parses with Boolean.parseBoolean, so anything other than "true" in any case means
	// false. The domain may stay blank because AuthToken sends it only when it is non-empty.
	return DescriptionBuilder.builder()
		.name("thycotic-storage")
		.description("Stores data in Thycotic Secret Server")
		.title("Thycotic storage")
		.property(PropertyBuilder.builder()
			.string(THYCOTIC_PREFIX)
			.title("Thycotic prefix")
			.description("Prefix in Thycotic secret backend")
			.defaultValue("bradaria")
		)
		.property(PropertyBuilder.builder()
			.string(THYCOTIC_SECRET_SERVER_ADDRESS)
			.title("Thycotic Secret Server address")
			.description("Address of the Thycotic Secret Server")
			.defaultValue("https://localhost:80/SecretServer")
		)
		.property(PropertyBuilder.builder()
			.string(THYCOTIC_SECRET_SERVER_USERNAME)
			.title("User name")
			.description("Required for user/password and LDAP authentication backend")
		)
		.property(PropertyBuilder.builder()
			.string(THYCOTIC_SECRET_SERVER_PASSWORD)
			.title("Password")
			.description("Required for user/password and LDAP authentication backend")
		)
		.property(PropertyBuilder.builder()
			.string(ALLOW_SELF_SIGNED_CERT)
			.title("Allow Self Signed Certificate")
			.description("Flag to allow self signed certificate for thycotic rest call")
			.defaultValue("false")
		)
		.property(PropertyBuilder.builder()
			.string(THYCOTIC_SECRET_SERVER_DOMAIN)
			.title("Domain")
			.description("Domain name")
		)
		.build();
    }
}
