package org.solmerio.engine.index.license;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.solmerio.engine.index.configuration.model.ECodeReviewTool;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A license file.
 */
@ExportToJavaScript
public class License {

	/** The public key used for the signature. */
	private static final String PUBLIC_KEY = "308201B83082012C06072A8648CE3804013082011F02818100FD7F53811D75122952DF4A9C2EECE4E7F6"
			+ "11B7523CEF4400C31E3F80B6512669455D402251FB593D8D58FABFC5F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8047B1"
			+ "022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC3023554135A169132F675F3AE2B61D72AEFF22203199DD14801C70215009760"
			+ "508F15230BCCB292B982A2EB840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82F9574C0B3D0782675159578EB"
			+ "AD4594FE67107108180B449167123E84C281613B7CF09328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A0124"
			+ "3BCCA4F1BEA8519089A883DFE15AE59F06928B665E807B552564014C3BFECF492A038185000281810"
			+ "0DA2A3FB8A662DDBC152A8B0E7608C1C8D5C61CF739EFD5767AD1CA500A7B5DB6AE44244AA3D152AFFDBE20731758BB38D3780A78B317C0EBC3D442ED"
			+ "61E0A1BFAB7AC34431D4B7822F32F40E64DB8F6744B09C72B82A127494DA1C0A8D349CC882F203CE634CB52C5193639D3FF1E96CD092DC73ABA07D08"
			+ "8FFC8D0BB0FEF39F";

	/**
	 * The period before the end of validity of the license in which the license
	 * counts as expiring soon.
	 */
	private static final long EXPIRATION_PERIOD = DateUtils.daysToMilliseconds(30);

	/* Keys of properties in license file. */
	private static final String VALID_FROM_KEY = "validFrom";
	private static final String VALID_TO_KEY = "validTo";
	private static final String LICENSEE_KEY = "licensee";
	private static final String NUM_USERS_KEY = "num-users";
	private static final String LANGUAGES_KEY = "languages";
	private static final String REPOSITORY_CONNECTORS_KEY = "repository-connectors";
	private static final String ISSUE_TRACKERS_KEY = "issue-trackers";
	private static final String CODE_REVIEW_TOOLS_KEY = "code-review-tools";
	private static final String LDAP_KEY = "ldap";
	private static final String AUDIT_KEY = "audit";
	private static final String TAINT_ANALYSIS_KEY = "taint-analysis";
	private static final String LICENSE_VERSION_KEY = "version";
	private static final String SIGNATURE_KEY = "signature";

	/** The licensee. */
	@JsonProperty("licensee")
	private final String licensee;

	/** The version of the license file. */
	@JsonProperty("licenseVersion")
	private final int licenseVersion;

	/** The timestamp from which on the license is valid. */
	@JsonProperty("validFrom")
	private final long validFrom;

	/** The timestamp from which on the license is no longer valid. */
	@JsonProperty("validTo")
	private final long validTo;

	/** The maximum number of users. */
	@JsonProperty("numUsers")
	private final int numUsers;

	/** The languages this license is valid for. */
	@JsonProperty("languages")
	private final LicensedFeatureCollection<ELanguage> languages;

	/** The repository connectors this license is valid for. */
	@JsonProperty("repositoryConnectors")
	private final LicensedFeatureCollection<ERepositoryConnector> repositoryConnectors;

	/** The issue trackers this license is valid for. */
	@JsonProperty("issueTrackers")
	private final LicensedFeatureCollection<EIssueTracker> issueTrackers;

	/** The code review tools this license is valid for. */
	@JsonProperty("codeReviewTools")
	private LicensedFeatureCollection<ECodeReviewTool> codeReviewTools = new LicensedFeatureCollection<ECodeReviewTool>(
			Collections.emptyList());

	/** Whether a license for LDAP is present. */
	@JsonProperty("ldap")
	private final boolean ldap;

	/** Whether a license for the audit function of Melnevo is available. */
	@JsonProperty("audit")
	private final boolean audit;

	/** Whether a license for the taint analysis is available. */
	@JsonProperty("taintAnalysis")
	private boolean taintAnalysis;

	/**
	 * Whether this license expires within the period defined by
	 * {@link #EXPIRATION_PERIOD}. This value is <b>not</b> used to determine
	 * validity of the license.
	 */
	@JsonProperty("expiresSoon")
	private boolean expiresSoon;

	/**
	 * Whether this license is already expired. This value reflects the state at
	 * the last call of {@link #updateExpiration()}.
	 */
	@JsonProperty("expired")
	private boolean expired;

	/** The signature for this license. */
	@XStreamOmitField
	@JsonIgnore
	private byte[] signature;

	/** Constructor. */
	public License(String licensee, Date validFrom, Date validTo, int numUsers,
			LicensedFeatureCollection<ELanguage> languages,
			LicensedFeatureCollection<ERepositoryConnector> repositoryConnectors,
			LicensedFeatureCollection<EIssueTracker> issueTrackers, boolean ldap, boolean audit, boolean taintAnalysis,
			int licenseVersion,
			byte[] signature) {
		// Dates are reduced to epoch milliseconds here, so the stored bounds cannot change if the
		// caller later mutates the passed Date objects.
		this.licensee = licensee;
		this.validFrom = validFrom.getTime();
		this.validTo = validTo.getTime();
		this.numUsers = numUsers;
		this.languages = languages;
		this.repositoryConnectors = repositoryConnectors;
		this.issueTrackers = issueTrackers;
		this.ldap = ldap;
		this.audit = audit;
		this.taintAnalysis = taintAnalysis;
		this.licenseVersion = licenseVersion;
		this.signature = signature;

		// The expiration flags are computed once at construction so the serialized JSON state is
		// filled even before any validity check runs.
		updateExpiration();
	}

	/** Update the {@link #expiresSoon} and {@link #expired} fields. */
	public void updateExpiration() {
		long now = DateUtils.getNow().getTime();

		// With a 30 day period and validTo at day 100, a check on day 71 or later sets this flag;
		// it is also true once the license has already expired.
		expiresSoon = now + EXPIRATION_PERIOD > validTo;
		// Both bounds count as expired: at exactly validFrom or exactly validTo the license is not
		// valid, so only now strictly between the two is accepted.
		expired = now <= validFrom || now >= validTo;
	}

	/**
	 * Returns the string for propertyName in properties. If it's not a string, a
	 * {@link LicenseException} is thrown.
	 */
	private static String getStringProperty(Properties properties, String propertyName) throws LicenseException {
		// Properties.get is used instead of getProperty so a non-String value is reported as
		// invalid rather than silently treated as missing.
		Object value = properties.get(propertyName);
		if (value == null) {
			throw new LicenseException("Missing property: " + propertyName);
		} else if (!(value instanceof String)) {
			throw new LicenseException("Invalid property value for key " + propertyName + ": " + value);
		}
		return (String) value;
	}

	/**
	 * Throws if the key is missing, not a String, or not parseable by LicenseUtil.parseDate.
	 */
	private static Date getDateProperty(Properties properties, String propertyName) throws LicenseException {
		String stringValue = getStringProperty(properties, propertyName);
		try {
			return LicenseUtil.parseDate(stringValue);
		} catch (ParseException e) {
			throw new LicenseException("Invalid date property value for key " + propertyName + ": " + stringValue,
					e);
		}
	}

	/**
	 * Throws if the key is missing, not a String, or not a decimal int in the int range.
	 */
	private static int getIntProperty(Properties properties, String propertyName) throws LicenseException {
		String stringValue = getStringProperty(properties, propertyName);
		try {
			return Integer.parseInt(stringValue);
		} catch (NumberFormatException e) {
			throw new LicenseException("Invalid int property value for key " + propertyName + ": " + stringValue, e);
		}
	}

	/**
	 * Reads a license file from an input stream.
	 *
	 * @throws LicenseException
	 *             if an error occurred while constructing a license from the
	 *             properties.
	 */
	public static License read(InputStream inputStream, ILogger errorLogger) throws IOException, LicenseException {
		Properties properties = new Properties();
		// The stream is not closed here; the caller owns it.
		properties.load(inputStream);

		String licensee = getStringProperty(properties, LICENSEE_KEY);
		Date validFrom = getDateProperty(properties, VALID_FROM_KEY);
		Date validTo = getDateProperty(properties, VALID_TO_KEY);
		int numUsers = getIntProperty(properties, NUM_USERS_KEY);

		// These three feature lists are required, but unlike the string properties a missing key
		// ends in a NullPointerException from toString rather than a LicenseException.
		String languagesAsString = properties.get(LANGUAGES_KEY).toString();
		LicensedFeatureCollection<ELanguage> languages = new LicensedFeatureCollection<>(
				"Language",
				languagesAsString,
				ELanguage.class,
				errorLogger);

		String repoConnectorsAsString = properties.get(REPOSITORY_CONNECTORS_KEY).toString();
		LicensedFeatureCollection<ERepositoryConnector> repositoryConnectors = new LicensedFeatureCollection<>(
				"Repository connector",
				repoConnectorsAsString,
				ERepositoryConnector.class,
				errorLogger);

		String issueTrackersAsString = properties.get(ISSUE_TRACKERS_KEY).toString();
		LicensedFeatureCollection<EIssueTracker> issueTrackers = new LicensedFeatureCollection<>(
				"Issue tracker",
				issueTrackersAsString,
				EIssueTracker.class,
				errorLogger);

		// Code review tools are optional, so licenses without that key still load with an empty
		// collection.
		String codeReviewToolsAsString = getCodeReviewToolsAsString(properties);
		LicensedFeatureCollection<ECodeReviewTool> codeReviewTools = new LicensedFeatureCollection<>(
				"Code review tool",
				codeReviewToolsAsString,
				ECodeReviewTool.class,
				errorLogger);

		// Missing or unrecognised values for these flags all read as false, since Boolean.valueOf
		// only accepts "true" ignoring case.
		boolean ldap = Boolean.valueOf(properties.getProperty(LDAP_KEY));

		boolean audit = Boolean.valueOf(properties.getProperty(AUDIT_KEY));

		boolean taintAnalysis = Boolean.valueOf(properties.getProperty(TAINT_ANALYSIS_KEY));

		int licenseVersion = getIntProperty(properties, LICENSE_VERSION_KEY);

		// The signature is read last but is not checked here; verification happens only through
		// verifySignature.
		byte[] signature = getSignatureFromProperties(properties);

		License license = new License(licensee, validFrom, validTo, numUsers, languages, repositoryConnectors,
				issueTrackers, ldap, audit, taintAnalysis, licenseVersion, signature);
		// The code review tools are not a constructor argument, so they are assigned after
		// construction; dropping this line leaves the field at its empty default.
		license.codeReviewTools = codeReviewTools;
		return license;
	}

	private static String getCodeReviewToolsAsString(Properties properties) {
		// the code review tools property is optional and defaults to none
		Object property = properties.get(CODE_REVIEW_TOOLS_KEY);
		if (property == null) {
			return "";
		}
		return property.toString().trim();
	}

	private static byte[] getSignatureFromProperties(Properties properties) throws LicenseException {
		String stringValue = getStringProperty(properties, SIGNATURE_KEY);
		try {
			return StringUtils.decodeFromHex(stringValue);
		} catch (NumberFormatException e) {
			throw new LicenseException("Invalid signature in properties: " + stringValue, e);
		}
	}

	/** Writes the license as a file */
	public void write(OutputStream outputStream) throws IOException {
		// The signature is included so a written file can be read back and verified.
		Properties properties = getAsProperties(true);
		properties.store(outputStream, null);
	}

	/**
	 * Returns the license properties to be serialized or returned to the user based
	 * on the content of this license.
	 *
	 * @param includeSignature
	 *            determines whether the signature should be added to the result, if
	 *            one is present.
	 * @return the properties for this license
	 */
	private Properties getAsProperties(boolean includeSignature) {
		Properties properties = new Properties();
		properties.put(LICENSE_VERSION_KEY, String.valueOf(licenseVersion));
		properties.put(LICENSEE_KEY, licensee);
		properties.put(VALID_FROM_KEY, LicenseUtil.formatDate(validFrom));
		properties.put(VALID_TO_KEY, LicenseUtil.formatDate(validTo));
		properties.put(NUM_USERS_KEY, String.valueOf(numUsers));
		properties.put(LANGUAGES_KEY, languages.getFeaturesAsString());
		properties.put(REPOSITORY_CONNECTORS_KEY, repositoryConnectors.getFeaturesAsString());
		properties.put(ISSUE_TRACKERS_KEY, issueTrackers.getFeaturesAsString());
		properties.put(LDAP_KEY, String.valueOf(ldap));

		// Audit, taint analysis and code review tools are only emitted when set, so licenses
		// signed before these keys existed produce the same signed content and keep verifying.
		if (audit) {
			properties.put(AUDIT_KEY, String.valueOf(audit));
		}

		if (taintAnalysis) {
			properties.put(TAINT_ANALYSIS_KEY, String.valueOf(taintAnalysis));
		}

		String codeReviewFeaturesAsString = codeReviewTools.getFeaturesAsString();
		if (!StringUtils.isEmpty(codeReviewFeaturesAsString)) {
			properties.put(CODE_REVIEW_TOOLS_KEY, codeReviewFeaturesAsString);
		}
		// A license that has not yet been signed is written without a signature key, and read
		// would then reject it as missing.
		if (signature != null && includeSignature) {
			properties.put(SIGNATURE_KEY, getSignatureString());
		}
		return properties;
	}

	/** Returns the signature as a hexadecimal string. */
	public String getSignatureString() {
		return StringUtils.encodeAsHex(signature);
	}

	/**
	 * Returns a characteristic string for this license. This string expresses which
	 * content the license has and also in which format it has to be entered to be
	 * accepted as a valid license. It does not contain the signature.
	 */
	public String getInfoString() {
		// The signature is already excluded by getAsProperties(false); the check below only guards
		// the output in case that changes.
		Properties properties = getAsProperties(false);
		StringBuilder result = new StringBuilder();

		// Properties is a hash table, so the line order here is not fixed and should not be relied
		// upon.
		for (Object key : properties.keySet()) {
			if (SIGNATURE_KEY.equals(key)) {
				continue;
			}
			result.append(key.toString() + " = " + properties.get(key).toString());
			result.append(StringUtils.LINE_SEPARATOR);
		}

		return result.toString();
	}

	/** Returns the licensee. */
	public String getLicensee() {
		return licensee;
	}

	/** Returns true iff the license is valid at this point in time. */
	public boolean isValid() {
		// Validity is always recomputed against the current time, so a license loaded earlier can
		// become invalid without reloading.
		updateExpiration();
		return !expired;
	}

	/** Returns the date from which on this license is valid. */
	public Date getValidFrom() {
		return new Date(validFrom);
	}

	/**
	 * Returns the date up to which time this license is valid. May point to the
	 * future.
	 */
	public Date getValidTo() {
		return new Date(validTo);
	}

	/** The languages this license allows. */
	public UnmodifiableSet<ELanguage> getLanguages() {
		return CollectionUtils.asUnmodifiable(languages.getFeatures());
	}

	/** The repository connectors this license allows. */
	public UnmodifiableSet<ERepositoryConnector> getRepositoryConnectors() {
		return CollectionUtils.asUnmodifiable(repositoryConnectors.getFeatures());
	}

	/** The issue trackers this license allows. */
	public UnmodifiableSet<EIssueTracker> getIssueTrackers() {
		return CollectionUtils.asUnmodifiable(issueTrackers.getFeatures());
	}

	/** The code review tools this license allows. */
	public UnmodifiableSet<ECodeReviewTool> getCodeReviewTools() {
		return CollectionUtils.asUnmodifiable(codeReviewTools.getFeatures());
	}

	/** Returns whether a license for LDAP is available */
	public boolean isLDAP() {
		return ldap;
	}

	/** Returns whether a license for the audit functionality is available */
	public boolean isAudit() {
		return audit;
	}

	/** Returns whether a license for taint analysis is available */
	public boolean isTaintAnalysisLicensed() {
		return taintAnalysis;
	}

	/** Returns the number of users. */
	public int getNumUsers() {
		return numUsers;
	}

	/** Sets the signature for this license. */
	public void setSignature(byte[] signature) {
		// The array is copied so later changes by the caller cannot alter the stored signature.
		this.signature = signature.clone();
	}

	/** Returns the version of the license. */
	public int getLicenseVersion() {
		return licenseVersion;
	}

	/** Returns the content that was used to sign this license. */
	public byte[] getContentForSigning() {
		// sort the properties so that we get the same bytes when verifying the signature
		Properties properties = getAsProperties(false);

		List<String> lines = new ArrayList<>();
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			lines.add(entry.getKey() + "=" + entry.getValue());
		}
		// Sorting gives a deterministic byte sequence regardless of hash table order; signer and
		// verifier must both build the content exactly this way, joined with ";".
		Collections.sort(lines);
		return StringUtils.stringToBytes(StringUtils.concat(lines, ";"));
	}

	/**
	 * Checks whether the signature for this license is valid.
	 */
	public boolean verifySignature() throws LicenseException {
		// Verifies against the built-in X.509 encoded key.
		return verifySignature(StringUtils.decodeFromHex(PUBLIC_KEY));
	}

	/**
	 * Checks whether the signature for this license is valid when using the given
	 * key instead of the public key given in the header.
	 */
	public boolean verifySignature(byte[] publicKey) throws LicenseException {
		// An unsigned license is an error rather than a false result, so callers can tell it apart
		// from a mismatching signature.
		if (signature == null) {
			throw new LicenseException("No signature found!");
		}
		try {
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKey);
			PublicKey pubKey = LicenseUtil.createKeyFactory().generatePublic(pubKeySpec);

			Signature sig = LicenseUtil.createSignature();
			sig.initVerify(pubKey);

			// The content is rebuilt from the parsed fields, so any change to the property keys or
			// their formatting breaks verification of existing licenses.
			sig.update(getContentForSigning());
			return sig.verify(signature);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | SignatureException e) {
			throw new LicenseException("Error verifying license signature: " + e.getMessage(), e);
		}
	}

}
