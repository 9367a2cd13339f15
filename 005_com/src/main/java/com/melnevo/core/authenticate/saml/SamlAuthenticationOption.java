package com.melnevo.core.authenticate.saml;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.option.AMultilineOption;
import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.string.StringUtils;
import org.opensaml.core.config.InitializationException;

/**
 * Contains the configuration data for a single SAML 2 ID provider.
 */
@AOptionCategory(category = EOptionCategory.AUTH, orderingHint = 2000)
public class SamlAuthenticationOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Option Name */
	public static final String OPTION_NAME = "auth.saml";

	/** Description of the option. */
	public static final String OPTION_DESCRIPTION = "SAML 2.0 Identity Provider";

	/** Display name specified by the user */
	@JsonProperty("displayName")
	@AOptionFieldDescription(description = "Display name of the identity provider used for the login button")
	public String displayName;

	/** ID of this Melnevo instance as setup in the IDP for SAML 2 */
	@JsonProperty("serviceProviderId")
	@AOptionFieldDescription(description = "Id of this service provider as registered in the identity provider")
	public String serviceProviderId = "melnevo";

	/** SAML Metadata XML provided by the server. */
	@JsonProperty("metadataXml")
	@AMultilineOption
	@AOptionFieldDescription(description = "Metadata XML as obtained from the identity provider. "
			+ "This should be an entity descriptor with an X.509 certificate.")
	public String metadataXml;

	/**
	 * Checks that the values specified are valid. Returns an error message or null, if everything is fine.
	 */
	public String validate() {
		// Checks run in order and only the first failure is reported.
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
			// Both metadata parsers below need the OpenSAML registries and the X.509 factory, so
			// initialization must happen before them.
			SamlUtils.ensureInitialized();

			// try to parse the metadata, so we fail early on invalid data
			SamlUtils.extractCredential(metadataXml);
			// Parsed a second time for the entity id, because an empty id would only fail later
			// when matching responses to this option.
			SamlUtils.extractEntityId(metadataXml);
		} catch (BadRequestException e) {
			return "Invalid metadata: " + e.getMessage();
		} catch (InitializationException e) {
			return "Failed to initialize SAML subsystem: " + e.getMessage();
		}

		return null;
	}

	/**
	 * Builds the link to the SAML server with attached credentials, so the user can authenticate using them and then
	 * the SAML server will redirect back to Melnevo with the user identity and a signature allowing Melnevo to
	 * authenticate the user.
	 */
	public Optional<String> buildRedirectionLink() {
		return SamlConfigurationCache.getInstance().getRequestUrl(this);
	}

	@Override
	public boolean equals(Object obj) {
		// displayName is left out of equality, so two options that differ only in their label
		// share one cached request URL.
		if (!(obj instanceof SamlAuthenticationOption)) {
			return false;
		}
		SamlAuthenticationOption other = (SamlAuthenticationOption) obj;
		return Objects.equals(serviceProviderId, other.serviceProviderId)
				&& Objects.equals(metadataXml, other.metadataXml);
	}

	@Override
	public int hashCode() {
		// Must hash exactly the fields compared in equals, as this object is a HashMap key in the
		// request URL cache.
		return Objects.hash(serviceProviderId, metadataXml);
	}

}
