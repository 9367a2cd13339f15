package com.melnevo.core.authenticate.saml;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.shibboleth.utilities.java.support.codec.Base64Support;
import net.shibboleth.utilities.java.support.resolver.ResolverException;
import net.shibboleth.utilities.java.support.security.RandomIdentifierGenerationStrategy;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.joda.time.DateTime;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectBuilderFactory;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.messaging.encoder.MessageEncodingException;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.saml2.binding.encoding.impl.HTTPRedirectDeflateEncoder;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Condition;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

/**
 * Caches parsed metadata and builds links and user names from responses encoded using the SAML 2 protocol. Provides a
 * singleton interface so the caches are shared.
 */
public class SamlConfigurationCache {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The singleton instance */
	private static SamlConfigurationCache instance;

	/** Generates random IDs for SAML messages */
	private final RandomIdentifierGenerationStrategy secureRandomIdGenerator = new RandomIdentifierGenerationStrategy();

	/** Caches authentication request URLs */
	private final Map<SamlAuthenticationOption, String> requestUrlCache = new HashMap<>();

	/** Caches X.509 credentials by their metadata XMLs */
	private final Map<String, Credential> credentialCache = new HashMap<>();

	/** Caches entity ids by their metadata XMLs */
	private final Map<String, String> entityIdCache = new HashMap<>();

	/** Hidden constructor */
	private SamlConfigurationCache() throws InitializationException {
		SamlUtils.ensureInitialized();
	}

	/** Returns the singleton instance. */
	public static synchronized SamlConfigurationCache getInstance() {
		if (instance == null) {
			try {
				// Construction fails only if OpenSAML or X.509 cannot be initialized; in that case
				// the assertion fails instead of returning a half-built cache.
				instance = new SamlConfigurationCache();
			} catch (InitializationException e) {
				LOGGER.fatal("Could not initialize SAML library: " + e.getMessage(), e);
				CCSMAssert.fail("Failed to initialize SAML library! See log for deails!");
			}
		}
		return instance;
	}

	/**
	 * Returns a newly built authentication request URL for the given option or an empty optional if it could not be
	 * built.
	 */
	public synchronized Optional<String> getRequestUrl(SamlAuthenticationOption samlOption) {
		// Every call builds a new URL, so each redirect carries a fresh ID and issue instant.
		String requestUrl;
		try {
			requestUrl = buildRequestUrl(samlOption);
		} catch (MessageEncodingException | IOException | ResolverException | BadRequestException
				| XMLParserException | UnmarshallingException e) {
			LOGGER.error("Building SAML request URL failed: " + e.getMessage(), e);
			return Optional.empty();
		}

		// The latest URL built is recorded per option until clearCaches is called.
		requestUrlCache.put(samlOption, requestUrl);
		return Optional.of(requestUrl);
	}

	/** Builds a SAML authentication request URL for the given option. */
	private String buildRequestUrl(SamlAuthenticationOption samlOption) throws IOException, ResolverException,
			MessageEncodingException, BadRequestException, XMLParserException, UnmarshallingException {
		SingleSignOnService ssoService = getSsoService(SamlUtils.parseEntityDescriptor(samlOption.metadataXml));
		String location = ssoService.getLocation();

		AuthnRequest authnRequest = createAuthenticationRequest(samlOption);

		// The deflated Base64 text can contain '+', '/' and '=', which must be URL-encoded to
		// survive as a query value.
		String encodedRequest = URLEncoder.encode(
				new RequestEncodingHelper().deflateAndBase64Encode(authnRequest),
				FileSystemUtils.UTF8_ENCODING);

		return location + determineUrlSeparator(location) + "SAMLRequest=" + encodedRequest;
	}

	/** Determines whether to use &amp; or ? as query parameter separator. */
	private static String determineUrlSeparator(String location) {
		if (location.contains("?")) {
			return "&";
		}
		return "?";
	}

	/** Creates an authentication request. */
	private AuthnRequest createAuthenticationRequest(SamlAuthenticationOption samlOption) {
		XMLObjectBuilderFactory builderFactory = XMLObjectProviderRegistrySupport.getBuilderFactory();

		AuthnRequest authnRequest = (AuthnRequest) builderFactory.getBuilder(AuthnRequest.DEFAULT_ELEMENT_NAME)
				.buildObject(AuthnRequest.DEFAULT_ELEMENT_NAME);

		authnRequest.setIssueInstant(getNow());
		// The request goes out over the redirect binding, but the response is asked for over
		// HTTP-POST; parseResponse expects that posted form.
		authnRequest.setProtocolBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
		authnRequest.setID(getIdentifier());

		authnRequest.setIssuer(createIssuer(samlOption, builderFactory));

		return authnRequest;
	}

	/** Creates an issuer for the authentication request. */
	private static Issuer createIssuer(SamlAuthenticationOption samlOption, XMLObjectBuilderFactory builderFactory) {
		Issuer issuer = (Issuer) builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME)
				.buildObject(Issuer.DEFAULT_ELEMENT_NAME);
		// This value has to match the audience the IdP puts into its assertions, or
		// checkConditions rejects them.
		issuer.setValue(samlOption.serviceProviderId);
		return issuer;
	}

	/** Returns now. */
	/* package */ DateTime getNow() {
		return new DateTime();
	}

	/** Returns a new random SAML ID */
	/* package */ String getIdentifier() {
		return secureRandomIdGenerator.generateIdentifier();
	}

	/** Returns the redirect SSO service out of the metadata XML. */
	private static SingleSignOnService getSsoService(EntityDescriptor entityDescriptor) throws ResolverException {
		// Only the first SSO service with the HTTP-Redirect binding is used, because
		// buildRequestUrl appends the request as a query parameter.
		for (SingleSignOnService ssoService : entityDescriptor
				.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getSingleSignOnServices()) {
			if (ssoService.getBinding()
					.equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
				return ssoService;
			}
		}
		throw new ResolverException("Did not find any redirect binding!");
	}

	/** Gets the public key for the given metadata XML. */
	private Credential getCredential(String metadataXml) throws BadRequestException {
		// Cached by the full metadata XML text, so any change to that text parses the certificate
		// again. Entries are never removed, and clearCaches leaves them in place.
		Credential credential = credentialCache.get(metadataXml);
		if (credential == null) {
			credential = SamlUtils.extractCredential(metadataXml);
			credentialCache.put(metadataXml, credential);
		}
		return credential;
	}

	/** Extracts the entity Id from the metadata. */
	public synchronized String getEntityId(String metadataXml) throws BadRequestException {
		String entityId = entityIdCache.get(metadataXml);
		if (entityId == null) {
			entityId = SamlUtils.extractEntityId(metadataXml);
			entityIdCache.put(metadataXml, entityId);
		}
		return entityId;
	}

	/** Authenticates and extracts the user from an authentication response. */
	public synchronized String getUserFromResponse(String samlResponse,
			Collection<SamlAuthenticationOption> samlOptions) throws ServiceException {
		// Order matters: the issuer picks the option whose audience and certificate are checked
		// below. The NameID is only returned after both checks pass.
		Response response = parseResponse(samlResponse);
		SamlAuthenticationOption samlServer = findSamlServerForResponse(response, samlOptions);
		// Only the first assertion is checked and used; any others are ignored.
		Assertion assertion = getFirstAssertion(response);
		checkConditions(assertion, samlServer);
		checkSignature(assertion, samlServer);
		return extractSubjectNameId(assertion);
	}

	/** Parses the string to a SAML response object. */
	private Response parseResponse(String samlResponse) throws InternalServiceException, BadRequestException {
		// The parameter arrives URL-encoded and Base64-encoded with no deflate, as the HTTP-POST
		// binding sends it.
		String xml = convertResponseToXmlString(samlResponse);

		try {
			XMLObject xmlObject = XMLObjectSupport.unmarshallFromReader(
					XMLObjectProviderRegistrySupport.getParserPool(), new StringReader(xml));

			if (!(xmlObject instanceof Response)) {
				throw new BadRequestException("Expected SAML Response, but received " + xmlObject.getClass());
			}

			return (Response) xmlObject;
		} catch (XMLParserException | UnmarshallingException e) {
			throw new BadRequestException("Invalid payload: no valid SAML 2.0 XML: " + e.getMessage(), e);
		}
	}

	/** Reverses the transformations done to build the SAMLResponse parameter. */
	/* package */ String convertResponseToXmlString(String samlResponse) throws InternalServiceException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SAML 2.0 response was " + samlResponse);
		}

		String xml;
		try {
			// The decoded bytes are read as UTF-8.
			xml = new String(Base64Support.decode(URLDecoder.decode(samlResponse,
					FileSystemUtils.UTF8_ENCODING)), FileSystemUtils.UTF8_ENCODING);
		} catch (UnsupportedEncodingException e) {
			throw new InternalServiceException("UTF-8 encoding not supported: " + e.getMessage(), e);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("SAML 2.0 response as XML was " + xml);
		}
		return xml;
	}

	/** Returns the SAML server that issued the given response. */
	private SamlAuthenticationOption findSamlServerForResponse(Response response,
			Collection<SamlAuthenticationOption> samlOptions) throws BadRequestException {
		if (response.getIssuer() == null) {
			throw new BadRequestException("Missing issuer in SAML response!");
		}

		String issuer = response.getIssuer().getValue();
		for (SamlAuthenticationOption samlOption : samlOptions) {
			// Options are tried in collection order and the first matching entity id wins.
			// Metadata that cannot be parsed aborts the whole search with BadRequestException.
			if (issuer.equals(getEntityId(samlOption.metadataXml))) {
				return samlOption;
			}
		}

		throw new BadRequestException("No matching SAML server option found for issuer " + issuer);
	}

	/** Returns the first assertion or throws a {@linkplain BadRequestException}. */
	private static Assertion getFirstAssertion(Response response) throws BadRequestException {
		List<Assertion> assertions = response.getAssertions();
		if (assertions.isEmpty()) {
			throw new BadRequestException("No assertions returned by the IdP.");
		}
		return assertions.get(0);
	}

	/** Checks the conditions on the given assertion. */
	private void checkConditions(Assertion assertion, SamlAuthenticationOption samlServer)
			throws BadRequestException {
		Conditions conditions = assertion.getConditions();
		if (conditions == null) {
			throw new BadRequestException("Returned assertion has no conditions!");
		}

		DateTime now = getNow();

		// Missing bounds are not enforced. A time equal to NotOnOrAfter still passes, because
		// isAfter is strict.
		if (conditions.getNotBefore() != null && now.isBefore(conditions.getNotBefore())) {
			throw new BadRequestException(
					"Returned assertion is too new! May not be used before " + conditions.getNotBefore()
							+ " but now is " + now);
		}

		if (conditions.getNotOnOrAfter() != null && now.isAfter(conditions.getNotOnOrAfter())) {
			throw new BadRequestException(
					"Returned assertion is too old! May not be used after " + conditions.getNotOnOrAfter()
							+ " but now is " + now);
		}

		for (Condition condition : conditions.getConditions()) {
			// Each AudienceRestriction must name this service provider id. An assertion without
			// any AudienceRestriction passes this step.
			if (condition instanceof AudienceRestriction) {
				AudienceRestriction audienceRestriction = (AudienceRestriction) condition;
				boolean validAudience = audienceRestriction.getAudiences().stream()
						.map(Audience::getAudienceURI)
						.filter(uri -> samlServer.serviceProviderId.equals(uri))
						.findAny()
						.isPresent();

				if (!validAudience) {
					throw new BadRequestException("The assertion was created for a different audience!");
				}
			}
		}
	}

	/** Checks the signature on the given assertion. */
	private void checkSignature(Assertion assertion, SamlAuthenticationOption samlServer)
			throws BadRequestException {
		Signature signature = assertion.getSignature();
		if (signature == null) {
			throw new BadRequestException("Assertion in response from IdP has no signature!");
		}

		try {
			SAMLSignatureProfileValidator profileValidator = new SAMLSignatureProfileValidator();
			// The profile check confirms the signature has the form SAML allows before its
			// cryptographic check against the IdP certificate.
			profileValidator.validate(signature);

			// The credential comes from the metadata of the option matched by issuer, so a
			// response from one IdP cannot be verified with another IdP's key.
			SignatureValidator.validate(signature, getCredential(samlServer.metadataXml));
		} catch (SignatureException e) {
			throw new BadRequestException("Assertion signature could not be validated!", e);
		}
	}

	/** Extracts the NameID value from assertion. */
	private static String extractSubjectNameId(Assertion assertion) throws BadRequestException {
		if (assertion.getSubject() == null) {
			throw new BadRequestException("IdP returned assertion without subject!");
		}

		if (assertion.getSubject().getNameID() == null) {
			throw new BadRequestException("IdP returned assertion subject without name ID!");
		}

		String value = assertion.getSubject().getNameID().getValue();

		if (StringUtils.isEmpty(value)) {
			throw new BadRequestException("IdP returned assertion subject with empty name ID!");
		}

		return value;
	}

	/** Clears the cached request URLs. */
	/* package */ synchronized void clearCaches() {
		// Only request URLs are cleared, so the next requests get fresh IDs and timestamps.
		// Credential and entity id caches stay.
		requestUrlCache.clear();
	}

	/** Contains code for building request URLs. */
	private static class RequestEncodingHelper extends HTTPRedirectDeflateEncoder {

		/**
		 * Overridden only to make the protected encoder helper callable from buildRequestUrl.
		 */
		@Override
		public String deflateAndBase64Encode(SAMLObject message) throws MessageEncodingException {
			return super.deflateAndBase64Encode(message);
		}
	}

}
