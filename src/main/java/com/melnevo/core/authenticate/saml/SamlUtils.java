/*
 * Bootstraps OpenSAML and turns identity-provider metadata XML into the pieces the login flow
 * needs: the parsed entity descriptor, the signing credential and the entity ID. ensureInitialized
 * must succeed before extractCredential is called, because it creates the shared X.509 certificate
 * factory that extractCredential locks on and uses. parseEntityDescriptor is the common parsing
 * step for both extractors, and each of them turns parser or unmarshalling failures into
 * BadRequestException. Invalid metadata therefore reaches callers as a request error.
 */
package com.melnevo.core.authenticate.saml;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.List;

import net.shibboleth.utilities.java.support.codec.Base64Support;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.xmlsec.config.JavaCryptoValidationInitializer;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.X509Certificate;
import org.opensaml.xmlsec.signature.X509Data;

/**
 * Utilities around the OpenSAML library.
 */
public class SamlUtils {

	/** True if initialize was called. */
	private static boolean initialized = false;

	/** X.509 Certificate factory */
	private static CertificateFactory x509CertificateFactory;

	/** Initializes the library. */
	public static synchronized void ensureInitialized() throws InitializationException {
		// Because the method is synchronized, concurrent first callers run the setup only once,
		// and later calls return here at no cost.
		if (initialized) {
			return;
		}

		new JavaCryptoValidationInitializer().init();
		InitializationService.initialize();

		try {
			// The JDK certificate factory is kept in a static field so every credential extraction
			// reuses one instance instead of looking it up each time.
			x509CertificateFactory = CertificateFactory.getInstance("X.509");
		} catch (CertificateException e) {
			throw new InitializationException("Server misconfigured! X.509 support not found! " + e.getMessage(), e);
		}

		// The flag is set only after every step has succeeded, so a failed setup is attempted
		// again on the next call.
		initialized = true;
	}

	/** Parses metadata from the given XML. */
	public static EntityDescriptor parseEntityDescriptor(String metadataXml)
			throws XMLParserException, UnmarshallingException, BadRequestException {
		XMLObject xmlObject = XMLObjectSupport.unmarshallFromReader(
				XMLObjectProviderRegistrySupport.getParserPool(), new StringReader(metadataXml));

		// The parse can succeed yet yield another element type, for example a list of entities or
		// a response document, which is rejected instead of failing on the cast.
		if (!(xmlObject instanceof EntityDescriptor)) {
			throw new BadRequestException("Expected entity descriptor, but received " + xmlObject.getClass());
		}

		return (EntityDescriptor) xmlObject;
	}

	/** Gets the public key for the given metadata XML. */
	public static Credential extractCredential(String metadataXml) throws BadRequestException {
		EntityDescriptor entityDescriptor;
		try {
			entityDescriptor = parseEntityDescriptor(metadataXml);
		} catch (XMLParserException | UnmarshallingException e) {
			throw new BadRequestException("Could not parse provided metadata XML: " + e.getMessage(), e);
		}

		X509Certificate x509Certificate = extractX509Certificate(entityDescriptor);

		try {
			// The shared factory is used under a lock. It stays null until ensureInitialized has
			// completed.
			synchronized (x509CertificateFactory) {
				// The certificate element holds base64 text, which is decoded to the encoded
				// certificate bytes; malformed bytes raise CertificateException and become a
				// request error.
				java.security.cert.X509Certificate certificate = (java.security.cert.X509Certificate) x509CertificateFactory
						.generateCertificate(new ByteArrayInputStream(
								Base64Support.decode(x509Certificate.getValue())));
				// Only the public key is needed to verify assertion signatures, so no private key
				// is supplied.
				return CredentialSupport.getSimpleCredential(certificate, null);
			}
		} catch (CertificateException e) {
			throw new BadRequestException("Could not parse the provided X.509 certificate: " + e.getMessage(), e);
		}
	}

	/**
	 * Extracts the X.509 certificate from the given entity descriptor or throws an exception if it is not well formed.
	 */
	private static X509Certificate extractX509Certificate(EntityDescriptor entityDescriptor)
			throws BadRequestException {
		IDPSSODescriptor ssoDescriptor = entityDescriptor
				.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol");
		if (ssoDescriptor == null) {
			throw new BadRequestException(
					"No SSO descriptor (urn:oasis:names:tc:SAML:2.0:protocol) found in metadata.");
		}

		List<KeyDescriptor> keyDescriptors = ssoDescriptor.getKeyDescriptors();
		if (CollectionUtils.isNullOrEmpty(keyDescriptors)) {
			throw new BadRequestException("No key descriptors found in SSO descriptor of metadata.");
		}

		// Only the first key descriptor is read, and its declared use is not checked.
		KeyInfo keyInfo = keyDescriptors.get(0).getKeyInfo();
		if (keyInfo == null) {
			throw new BadRequestException("No key info found in SSO descriptor of metadata.");
		}

		List<X509Data> x509Datas = keyInfo.getX509Datas();

		if (CollectionUtils.isNullOrEmpty(x509Datas)) {
			throw new BadRequestException("No X509 data found in metadata.");
		}

		// Likewise, only the first X509Data block and its first certificate are taken.
		List<X509Certificate> x509Certificates = x509Datas.get(0).getX509Certificates();

		// A list that contains a null first entry is treated the same as an empty list.
		if (CollectionUtils.isNullOrEmpty(x509Certificates) || x509Certificates.get(0) == null) {
			throw new BadRequestException("No X509 certificates found in metadata.");
		}

		return x509Certificates.get(0);
	}

	/** Extracts the entity Id from the metadata. */
	public static String extractEntityId(String metadataXml) throws BadRequestException {
		String entityId;
		try {
			entityId = parseEntityDescriptor(metadataXml).getEntityID();
		} catch (XMLParserException | UnmarshallingException e) {
			throw new BadRequestException("Could not parse metadata XML: " + e.getMessage(), e);
		}

		// Null and empty IDs are both rejected, because the ID is later compared with the issuer
		// of incoming responses.
		if (StringUtils.isEmpty(entityId)) {
			throw new BadRequestException("Entity id missing from metadata XML");
		}

		return entityId;
	}

}
