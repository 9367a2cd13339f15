package com.melnevo.core.authenticate.saml;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.AMultilineOption;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.string.StringUtils;
import org.opensaml.core.config.InitializationException;

/**
 * Option to configure SAML 2.0 as an authentication mechanism.
 */
@OptionCategory(category = EOptionCategory.AUTH, orderingHint = 2000)
public class SamlAuthenticationOption implements IOption {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Option name */
	public static final String OPTION_NAME = "auth.saml";

	/** Option description */
	public static final String OPTION_DESCRIPTION = "SAML 2.0 Identity Provider";

	/** Display name for the identity provider. */
	@JsonProperty("displayName")
	@OptionFieldDescription(description = "Display name of the identity provider used for the login button")
	public String displayName;

	/**
	 * Id of this Melnevo instance. The id is registered with the identity provider as part of the metadata.
	 */
	@JsonProperty("serviceProviderId")
	@OptionFieldDescription(description = "Id of this service provider as registered in the identity provider")
	public String serviceProviderId = "melnevo";

	/**
	 * The XML metadata for the identity provider.
	 */
	@JsonProperty("metadataXml")
	@AMultilineOption
	@OptionFieldDescription(description = "Metadata XML as obtained from the identity provider. This should be an entity descriptor with an X.509 certificate.")
	public String metadataXml;

	/** Validates the option and returns an error message, or null if the option is valid. */
	public String validate() {
		// Checks run in a fixed order, and only the first missing field is reported.
		if (StringUtils.isEmpty(displayName)) {
			return "Name of the SAML identity provider is missing!";
		}

		if (StringUtils.isEmpty(serviceProviderId)) {
			return "Name of service provider is missing!";
		}

		if (StringUtils.isEmpty(metadataXml)) {
			return "Metadata XML of the SAML identity provider is missing!";
		}

		try {
			// Initialization must happen before parsing. Credential and entity-id extraction both
			// fail with BadRequestException on malformed metadata.
			SamlUtils.ensureInitialized();
			SamlUtils.extractCredential(metadataXml);
			SamlUtils.extractEntityId(metadataXml);
			// Null signals valid. The extracted values are discarded, because only parseability is
			// checked here.
			return null;
		} catch (BadRequestException e) {
			return "Invalid metadata: " + e.getMessage();
		} catch (InitializationException e) {
			return "Failed to initialize SAML subsystem: " + e.getMessage();
		}
	}

	/**
	 * Explicitly ensures that the SAML2 configuration cache has loaded information for this option and returns a
	 * redirect request URL. The link redirects to the configured identity provider. In case the configured identity
	 * provider does not match the metadata, or if the redirect link cannot be created, this will be empty.
	 */
	public Optional<String> buildRedirectionLink() {
		// Returns empty when the cached configuration cannot produce a URL for this option's
		// metadata.
		return SamlConfigurationCache.getInstance().getRequestUrl(this);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		// The instanceof check also returns false for null.
		if (!(obj instanceof SamlAuthenticationOption)) {
			return false;
		}
		SamlAuthenticationOption other = (SamlAuthenticationOption) obj;
		// The display name is excluded, so options differing only in label are equal. This matches
		// hashCode below.
		return Objects.equals(serviceProviderId, other.serviceProviderId)
				&& Objects.equals(metadataXml, other.metadataXml);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(serviceProviderId, metadataXml);
	}
}
