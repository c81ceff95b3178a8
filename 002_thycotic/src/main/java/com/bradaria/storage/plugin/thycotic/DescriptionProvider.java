package com.bradaria.storage.plugin.thycotic;

import com.dtolabs.bradaria.core.plugins.configuration.Description;
import com.dtolabs.bradaria.plugins.util.DescriptionBuilder;
import com.dtolabs.bradaria.plugins.util.PropertyBuilder;

public class DescriptionProvider {
    public static Description getDescription() {
	return DescriptionBuilder.builder()
		.name("thycotic-storage")
		.description("Stores data in Thycotic Secret Server")
		.title("Thycotic storage")
		.property(PropertyBuilder.builder()
			.string("prefix")
			.title("Thycotic prefix")
			.description("Prefix in Thycotic secret backend")
			.defaultValue("bradaria")
		)
		.property(PropertyBuilder.builder()
			.string("address")
			.title("Thycotic Secret Server address")
			.description("Address of the Thycotic Secret Server")
			.defaultValue("https://localhost:80/SecretServer")
		)
		.property(PropertyBuilder.builder()
			.string("username")
			.title("User name")
			.description("Required for user/password and LDAP authentication backend")
		)
		.property(PropertyBuilder.builder()
			.string("password")
			.title("Password")
			.description("Required for user/password and LDAP authentication backend")
		)
		.property(PropertyBuilder.builder()
			.string("allowSelfSignedCert")
			.title("Allow Self Signed Certificate")
			.description("Flag to allow self signed certificate for thycotic rest call")
			.defaultValue("false")
		)
		.property(PropertyBuilder.builder()
			.string("domain")
			.title("Domain")
			.description("Domain name")
		)
		.build();
    }
}
