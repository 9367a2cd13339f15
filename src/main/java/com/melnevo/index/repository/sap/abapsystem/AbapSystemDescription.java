package com.melnevo.index.repository.sap.abapsystem;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.melnevo.index.repository.sap.abapsystem.rfc.JcoDestinationDataProvider;

import java.io.File;
import java.io.IOException;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.AMultilineOption;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.IOptionWithStorageAwareValidation;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Information about an ABAP system connection.
 */
@OptionCategory(category = EOptionCategory.SAP, orderingHint = 100)
public class AbapSystemDescription implements IOptionWithStorageAwareValidation {

	/** Prefix for all destination names used for JCo validation of settings. */
	private static final String JCO_VALIDATION_DESTINATION_PREFIX = "VALIDATE";

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Option name */
	public static final String OPTION_NAME = "sap.abap.system";

	/** Option description */
	public static final String OPTION_DESCRIPTION = "SAP ABAP System Connection";

	/**
	 * Retrieves an ABAP system description from a server option index. Returns null if no such option value is stored.
	 */
	public static AbapSystemDescription getInstanceFromOptionIndex(String configurationId,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		// The "server" scope check comes first so a missing value yields null instead of whatever
		// the registry returns for an absent multi-option.
		if (!ServerOptionRegistry.getInstance().containsOptionValue("server", OPTION_NAME,
				configurationId, serverOptionIndex)) {
			return null;
		}
		// The cast is unchecked here; it relies on the registry returning an instance of the class
		// it is given.
		return ServerOptionRegistry.getInstance().getServerMultiOption(OPTION_NAME, configurationId,
				AbapSystemDescription.class, serverOptionIndex);
	}

	/** Whether to fetch data from SAP server. */
	@JsonProperty("fetchFromSapSystem")
	@OptionFieldDescription(description = "Enable fetching of data from SAP server. If you disable this, only ZIPs are "
			+ "imported. You still need to configure a synchronization schedule to integrate these ZIP files.", dependentOptions = {
					"jcoAshost", "jcoSysnr", "jcoR3Name", "jcoMshost", "jcoGroup", "jcoMsserv", "jcoSaprouter",
					"jcoClient", "jcoUser", "jcoPasswd", "isSncEnabled", "x509certificatePath",
					"includeDefaultCustomNamespace", "addtionalCustomNamespaces", "executeFullSynchronizationAsynchronously",
					"codeInspectorVariantName", "codeInspectorVariantUser", "codeInspectorInclude",
					"codeInspectorExclude", "includeBwObjects", "addTestCoverageInIncrementalExports",
					"addTestCoverageInFullExports", "clearTestCoverage" })
	public boolean fetchFromSapSystem = true;

	/** Host name of SAP ABAP application server. */
	@JsonProperty("jcoAshost")
	@OptionFieldDescription(description = "SAP ABAP application server, mandatory for a direct connection")
	public String jcoAshost = "";

	/**
	 * Instance number of the SAP ABAP application server e.g. "00". ("System number" was used in classic SAP GUI.)
	 */
	@JsonProperty("jcoSysnr")
	@OptionFieldDescription(description = "Instance number of the SAP ABAP application server (such as '00', formerly "
			+ "'system number'), mandatory for a direct connection")
	public String jcoSysnr = "00";

	/** The name of the SAP system. */
	@JsonProperty("jcoR3Name")
	@OptionFieldDescription(description = "System ID of the SAP system, mandatory for a logon balancing connection")
	public String jcoR3Name = "";

	/** Host name of SAP message server - only needed for logon balancing in SAP system groups */
	@JsonProperty("jcoMshost")
	@OptionFieldDescription(description = "SAP message server, mandatory for a logon balancing connection")
	public String jcoMshost = "";

	/** Name of SAP application server group - only needed for logon balancing in SAP system groups */
	@JsonProperty("jcoGroup")
	@OptionFieldDescription(description = "Group of SAP application servers, mandatory for a logon balancing connection")
	public String jcoGroup = "";

	/** SAP message server port - only needed for logon balancing in SAP system groups */
	@JsonProperty("jcoMsserv")
	@OptionFieldDescription(description = "SAP message server port, optional for a logon balancing connection. Usually, "
			+ "this is 36xx with xx being the system number.")
	public String jcoMsserv = "";

	/** SAP Router string for connections to systems behind a SAP Router. */
	@JsonProperty("jcoSaprouter")
	@OptionFieldDescription(description = "SAP Router string for connection to systems behind a SAP Router. SAP Router "
			+ "string contains the chain of SAP Routers and their port numbers and has the form: (/H/<host>[/S/<port>])+")
	public String jcoSaprouter = "";

	/** The client number, e.g. '001'. */
	@JsonProperty("jcoClient")
	@OptionFieldDescription(description = "SAP client (such as '001'), mandatory logon parameter")
	public String jcoClient = "001";

	/** The user name to login. */
	@JsonProperty("jcoUser")
	@OptionFieldDescription(description = "Logon user for password-based authentication")
	public String jcoUser = "";

	/** The password to use for logging in. */
	@JsonProperty("jcoPasswd")
	@OptionFieldDescription(description = "Logon password for password-based authentication")
	@APasswordOption
	public String jcoPasswd = "";

	/** Whether to enable SNC. */
	@JsonProperty("isSncEnabled")
	@OptionFieldDescription(description = "Enable secure Network Communications (SNC)", dependentOptions = {
			"jcoSncPartnername", "jcoSncMyname", "isSsoEnabledForSnc" })
	public boolean isSncEnabled = false;

	/** The SNC name of the communication partner. */
	@JsonProperty("jcoSncPartnername")
	@OptionFieldDescription(description = "SNC name of the communication partner server. For example: p:CN=SNC, O=ACompany, C=EN")
	public String jcoSncPartnername = "";

	/** The SNC name of the client application. */
	@JsonProperty("jcoSncMyname")
	@OptionFieldDescription(description = "Own SNC name of the caller. For example: p:CN=MELNEVO, O=ACompany, C=EN")
	public String jcoSncMyname = "";

	/** Whether to use the single sign-on mechanism of SNC instead of user name and password. */
	@JsonProperty("isSsoEnabledForSnc")
	@OptionFieldDescription(description = "Enable the SSO mechanism of SNC. If disabeled user/password must be provieded.")
	public boolean isSsoEnabledForSnc = false;

	/** Path to a file containing Base64 encoded X.509 certificate (.crt file) for logon. */
	@JsonProperty("x509certificatePath")
	@OptionFieldDescription(description = "Path to X.509 certificate as logon ticket (*.crt file)")
	public String x509certificatePath = "";

	/** Include objects in custom namespace (SAP conventions). */
	@JsonProperty("includeDefaultCustomNamespace")
	@OptionFieldDescription(description = "Include objects in default custom namespaces Y.. / Z...")
	public boolean includeDefaultCustomNamespace = true;

	/** Additional custom namespaces to include. */
	@JsonProperty("addtionalCustomNamespaces")
	@OptionFieldDescription(description = "Further custom namespaces to inclucde, e.g. '/ABC/' (separated by commas)")
	public String addtionalCustomNamespaces = "";

	/** Cron expression for incremental update. */
	@JsonProperty("incrementalSynchronizationSchedule")
	@OptionFieldDescription(description = "Schedule incremental code update (code changes are only visible after these "
			+ "updates, e.g. specify '*/10 * * * *' to trigger every 10 minutes)")
	@AScheduleOption(triggerClass = AbapIncrementalSynchronizeTrigger.class)
	public String incrementalSynchronizationSchedule = "";

	/** Cron expression for full update. */
	@JsonProperty("fullSynchronizationSchedule")
	@OptionFieldDescription(description = "Schedule full code and Code Inspector results update (for example '0 1 * * *' "
			+ "to trigger full update every night at 01:00)")
	@AScheduleOption(triggerClass = AbapFullSynchronizeTrigger.class)
	public String fullSynchronizationSchedule = "";

	/** Execute full update asynchronously. */
	@JsonProperty("executeFullSynchronizationAsynchronously")
	@OptionFieldDescription(description = "Exceute full update asynchronously by using background RFC (bgRFC) "
			+ "protocol. This is recommended for long lasting exports to avoid timeouts and blocking of Melnevo workers.", dependentOptions = {
					"bgRfcInboundQueue" })
	public boolean executeFullSynchronizationAsynchronously = false;

	/** bgRfc inbound queue name. */
	@JsonProperty("bgRfcInboundQueue")
	@OptionFieldDescription(description = "Name of the inbound queue for bgRFC when asynchronous update is enabeled. The "
			+ "respective queue must be configured in the SAP system (transaction SBGRFCCONF)")
	public String bgRfcInboundQueue = "MELNEVO";

	/** SAP Code Inspector variant name for which the findings should be uploaded to Melnevo. */
	@JsonProperty("codeInspectorVariantName")
	@OptionFieldDescription(description = "Name of the SAP Code Inspector variant for which findings should be uploaded to "
			+ "Melnevo (optional)")
	public String codeInspectorVariantName = "ZCQSE_MELNEVO_DEFAULT";

	/** Owner of the SAP Code Inspector variant (empty for global variants) */
	@JsonProperty("codeInspectorVariantUser")
	@OptionFieldDescription(description = "Name of the owner of the SAP Code Inspector variant, if this is not a global "
			+ "variant (leave empty for global variants)")
	public String codeInspectorVariantUser = "";

	/** List of patterns matching objects to include in Code Inspector checks. */
	@JsonProperty("codeInspectorInclude")
	@OptionFieldDescription(description = "Code Inspector include specification, only matching objects will be checked "
			+ "by SAP Code Inspector. Specified as list (comma or line separated) of patterns matching against the object path "
			+ "as in Melnevo. Use '**' or '?' as wildcards.")
	@AMultilineOption
	public String codeInspectorInclude = "**.abap";

	/** List of patterns matching objects to exclude in Code Inspector checks (if any). */
	@JsonProperty("codeInspectorExclude")
	@OptionFieldDescription(description = "Code Inspector exclude specification, matching objects will not be checked by SAP "
			+ "Code Inspector. Specified as list (comma or line separated) of patterns matching against the object path in "
			+ "Melnevo. Use '**' or '?' as wildcards.")
	@AMultilineOption
	public String codeInspectorExclude = "";

	/** Whether to persist received zips in the configuration archive. */
	@JsonProperty("enableArchive")
	@OptionFieldDescription(description = "Enable ABAP exports archive.")
	public boolean enableArchive = true;

	/** Whether to include all modifications into the ABAP export. */
	@OptionFieldDescription(description = "Include all objects with modifications")
	public boolean includeModifications = true;

	/** Whether to include programs generated from BW objects. */
	@JsonProperty("includeBwObjects")
	@OptionFieldDescription(description = "Include programs generated from BW objects")
	public boolean includeBwObjects = false;

	/** Whether to include coverage data from the ABAP system into incremental exports. */
	@JsonProperty("addTestCoverageInIncrementalExports")
	@OptionFieldDescription(description = "Include code coverage data in incremental exports")
	public boolean addTestCoverageInIncrementalExports = false;

	/** Whether to include coverage data from the ABAP system into full exports. */
	@JsonProperty("addTestCoverageInFullExports")
	@OptionFieldDescription(description = "Include code coverage data in full exports")
	public boolean addTestCoverageInFullExports = false;

	/** Whether to clear coverage data from the ABAP system after an export with coverage. */
	@JsonProperty("clearTestCoverage")
	@OptionFieldDescription(description = "Clear table COVRES after exports with coverage")
	public boolean clearTestCoverage = false;

	/** Custom description / notes for this system. */
	@JsonProperty("notes")
	@OptionFieldDescription(description = "Description / notes for this connection")
	@AMultilineOption
	public String notes = "";

	/**
	 * Returns the X.509 certificate as single-line string, or null if no certificate path is set.
	 * 
	 * @throws IOException
	 *             if the certificate file cannot be read.
	 */
	public String getX509CertificateString() throws IOException {
		// Both null and empty paths mean certificate logon is not configured, so callers must
		// handle a null result.
		if (StringUtils.isEmpty(x509certificatePath)) {
			return null;
		}

		String certificate = FileSystemUtils.readFile(new File(x509certificatePath));
		// The file content is reduced to a single line so it can be passed as one JCo property
		// value; validation later checks this result against the Base64 alphabet.
		certificate = JcoUtils.formatCertificateInSingleLine(certificate);
		return certificate;
	}

	/**
	 * Validates the configuration of this SAP system description. Returns message if validation fails, null otherwise.
	 */
	public String validate() {
		// With fetching disabled only ZIP imports happen, so no connection field is checked at
		// all.
		if (!fetchFromSapSystem) {
			return null;
		}

		// Exactly one of ashost or r3Name must be set → either direct connection or logon balancing connection
		if (jcoAshost.trim().isEmpty() == jcoR3Name.trim().isEmpty()) {
			return "Specify either application server (for direct connection) or SAP system id (for logon balancing connection).";
		}

		// All further problems are collected rather than returning on the first one, so the user
		// sees every issue at once, one per line.
		StringJoiner message = new StringJoiner("\n");

		// The check above guarantees exactly one of application server or system ID is set, so
		// this branch decides between the two modes unambiguously.
		if (isDirectConnection()) {
			validateDirectConnectionSettings(message);
		} else {
			validateLogonBalancedConnectionSettings(message);
		}

		validateSncSettings(message);
		validateLogonSettings(message);

		// Accepts e.g. "/ABC/" or "/ABC/, /X_1/"; lowercase letters, a missing slash or a trailing
		// comma are rejected.
		if (!StringUtils.isEmpty(addtionalCustomNamespaces)
				&& !addtionalCustomNamespaces.matches("/[A-Z0-9_]+/(,\\s*/[A-Z0-9_]+/)*")) {
			message.add("Invalid format of custom namspaces list.");
		}

		validateCodeInspectorSettings(message);

		// An empty joiner means every check passed; null, not an empty string, signals success.
		if (message.length() > 0) {
			return message.toString();
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String validate(IStorageInfo storageInfo) throws StorageException {
		// Skipping here also avoids opening the global option index and attempting a live
		// connection when nothing is fetched.
		if (!fetchFromSapSystem) {
			return null;
		}

		// read global settings of SAP systems
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(storageInfo.getGlobalStorageSystem());
		// The global option may be absent, so null is passed on and handled by the SNC check and
		// the connection setup.
		GlobalSapSystemConnectionOption globalSapOption = ServerOptionRegistry
				.getInstance()
				.getServerOption("sap.abap.global", GlobalSapSystemConnectionOption.class,
						optionIndex);

		return validate(globalSapOption);
	}

	/**
	 * Validates the SAP system description given some SAP global settings. Returns message if validation fails, null
	 * otherwise.
	 */
	/* package */ String validate(GlobalSapSystemConnectionOption globalSapOption) {

		// SNC needs the crypto library from the global settings; this is checked before connecting
		// so the user gets a clear message instead of a JCo error.
		if (isSncEnabled && (globalSapOption == null || StringUtils.isEmpty(globalSapOption.jcoSncLibrary.trim()))) {
			return "If SNC is enabled, path to SAP CryptoLib library must be specified in SAP ABAP System "
					+ "Connections - Global Settings";
		}

		// Only the live connection is checked here; the field-level checks are in the
		// parameterless validate().
		return this.validateConnection(globalSapOption);
	}

	/** Validates SNC settings. */
	private void validateSncSettings(StringJoiner message) {
		// SECUDIR must point to the directory with the 'cred_v2' file for SNC logon.
		if (isSncEnabled && !JcoUtils.isSecudirSet()) {
			message.add("SNC login is enabled, but environment variable SECUDIR is not set. This environment variable"
					+ " must be set to the direcotry holding 'cred_v2' file. ");
		}

		if (!isSncEnabled && isSsoEnabledForSnc) {
			message.add("Single sign-on requires also to enable Secure Network Communication (SNC)");
		}

		// The certificate is optional; further checks only run when a path is given.
		if (StringUtils.isEmpty(x509certificatePath)) {
			return;
		}

		File certificateFile = new File(x509certificatePath);
		if (!FileSystemUtils.isReadableFile(certificateFile)) {
			message.add("Certificate file " + x509certificatePath + " is not readable.");
			// Returning here avoids a second, less precise IOException message for the same file.
			return;
		}

		// try to read / decode certificate in order to assert that it is not corrupted.
		try {
			// The path is known to be non-empty here, so the result is not null.
			String certificate = getX509CertificateString();
			// Only the Base64 alphabet with optional trailing '=' padding is accepted; any
			// whitespace left after single-line formatting would fail this check.
			if (!certificate.matches("[A-Za-z0-9+/]+=*")) {
				message.add(x509certificatePath + " is not a Base64 encoded X.509 certificate");
			}
		} catch (IOException e) {
			message.add("IOException occured when trying to access " + x509certificatePath + ": " + e.getMessage());
		}
	}

	/** Validates settings for SAP Code Inspector. */
	private void validateCodeInspectorSettings(StringJoiner message) {
		// The include pattern defaults to "**.abap"; clearing it while a variant is named would
		// leave nothing for the Code Inspector to check.
		if (!StringUtils.isEmpty(codeInspectorVariantName) && codeInspectorInclude.isEmpty()) {
			message.add("If a Code Inspector variant is specified, also a Code Inspector include pattern must be stated.");
		}
		if (!StringUtils.isEmpty(codeInspectorVariantUser) && StringUtils.isEmpty(codeInspectorVariantName)) {
			message.add("Code Inspector variant user is specified, but no variant name given.");
		}

		// Each pattern list is parsed only to surface syntax errors; the converted result is
		// discarded.
		try {
			AbapUtils.convertAntPatternList(codeInspectorInclude);
		} catch (IllegalArgumentException e) {
			message.add("Error in Code Inspector include pattern list: " + e.getMessage());
		}
		try {
			AbapUtils.convertAntPatternList(codeInspectorExclude);
		} catch (IllegalArgumentException e) {
			message.add("Error in Code Inspector exclude pattern list: " + e.getMessage());
		}
	}

	/** Validate logon informations. */
	private void validateLogonSettings(StringJoiner message) {
		// The client must be exactly three digits, e.g. "001"; "1" or "0001" are rejected.
		if (!jcoClient.matches("\\d\\d\\d")) {
			message.add("Client must be a three-digit number. ");
		}

		// With SSO the SNC identity replaces user and password, so both may stay empty.
		if (isSsoEnabledForSnc) {
			return;
		} else {
			if (StringUtils.isEmpty(jcoUser)) {
				message.add("User name must not be empty. ");
			}
			if (StringUtils.isEmpty(jcoPasswd)) {
				message.add("Password must not be empty. ");
			}
		}
	}

	/** Validates settings for logon balanced connection to SAP server. */
	private void validateLogonBalancedConnectionSettings(StringJoiner message) {
		if (jcoR3Name.trim().isEmpty()) {
			message.add("SAP system name is mandatory for logon balanced connection. ");
		}
		if (jcoGroup.trim().isEmpty()) {
			message.add("Group of SAP application servers is mandatory for logon balanced connection. ");
		}
		if (jcoMshost.trim().isEmpty()) {
			message.add("SAP message server is mandatory for logon balanced connection. ");
		}
		if (!jcoAshost.trim().isEmpty()) {
			message.add("Hostname for application server is superfluous for logon balanced connection. ");
		}
		// jcoSysnr defaults to "00", so it must be cleared explicitly for logon balancing or this
		// message appears.
		if (!jcoSysnr.trim().isEmpty()) {
			message.add("Instance number is superfluous for logon balanced connection. ");
		}
	}

	/** Validates settings for direct connection to SAP server. */
	private void validateDirectConnectionSettings(StringJoiner message) {
		if (jcoAshost.trim().isEmpty()) {
			message.add("Hostname for application server is mandatory for direct connection. ");
		}
		// Exactly two digits, e.g. "00"; blanks or "0" fail.
		if (!jcoSysnr.matches("\\d\\d")) {
			message.add("Instance number is mandatory for direct connection and must be a two-digit number. ");
		}
		if (!jcoR3Name.trim().isEmpty()) {
			message.add("SAP system name is superfluous for direct connection. ");
		}
		if (!jcoGroup.trim().isEmpty()) {
			message.add("Group of SAP application servers is superfluous for direct connection. ");
		}
		if (!jcoMshost.trim().isEmpty()) {
			message.add("SAP message server superfluous for direct connection. ");
		}
	}

	/** Whether the connection is a direct connection instead of logon balancing. */
	public boolean isDirectConnection() {
		// Decided by the application server alone; the system ID is not consulted.
		return !jcoAshost.trim().isEmpty();
	}

	/** Builds up a JCo connection and pings the SAP system. Returns null, iff successful. */
	private String validateConnection(GlobalSapSystemConnectionOption globalSapOption) {
		StringJoiner message = new StringJoiner("\n");

		// The provider is shared, so properties are registered under a destination name derived
		// from this description.
		JcoDestinationDataProvider jcoDestinationDataProvider = JcoDestinationDataProvider.getInstance();

		String jcoConnectionName = getDestinationName();
		try {
			jcoDestinationDataProvider.setPropertiesFromSystemDescription(jcoConnectionName, this, globalSapOption);
		} catch (RepositoryException e) {
			// A failure here is recorded but the lookup is still attempted, so a resulting JCo
			// error is reported too.
			message.add("Error during setting of JCo properties: " + e.getMessage());
		}

		try {
			JCoDestination destination = JcoUtils.getJcoDestination(jcoConnectionName);
			// ping destination to check if the system is reachable
			destination.ping();

			JCoFunction function = JcoUtils.getJcoFunction(destination, "/CQSE/GET_MELNEVO_EXPORT");
			// A null function means the system is reachable but the connector RFC module is not
			// installed.
			if (function == null) {
				message.add("RFC function /CQSE/GET_MELNEVO_EXPORT not available in SAP system. "
						+ "Deploy Melnevo connector to SAP system first.");
			}
		} catch (JCoException | SolmeRioException e) {
			message.add("Unable to access SAP system: " + e.getMessage());
		}

		if (message.length() > 0) {
			return message.toString();
		}

		return null;
	}

	/** Whether logon is done with user name and password, i.e. not via SNC single sign-on. */
	public boolean isPasswordLogon() {
		// Password logon applies unless both SNC and SSO are enabled; SSO without SNC still counts
		// as password logon.
		return !isSncEnabled || !isSsoEnabledForSnc;
	}

	/** Returns a name for a JCo destination based on this system description. */
	/* package */ String getDestinationName() {
		if (isDirectConnection()) {
			// E.g. host "sap01" with instance "00" gives "VALIDATE_sap01_00".
			return makeDestination(jcoAshost, jcoSysnr);
		} else {
			// For logon balancing the message server and its port are used; an empty port gives a
			// trailing separator, e.g. "VALIDATE_msg01_".
			return makeDestination(jcoMshost, jcoMsserv);
		}
	}

	/** Internal helper method: concatenates parts of a JCo destination, separated by "_". */
	private static String makeDestination(String... parts) {
		// The fixed prefix keeps these validation destinations apart from other destination names.
		return Stream.concat(Stream.of(JCO_VALIDATION_DESTINATION_PREFIX), Stream.of(parts))
				.collect(Collectors.joining("_"));
	}

	/** Returns if test coverage shall be exported based on the given export type. */
	public boolean isIncludeTestCoverage(EUpdateMode updateMode) {
		// An update mode may count as both incremental and full; either matching flag turns
		// coverage on.
		return (updateMode.isIncrementalExport() && addTestCoverageInIncrementalExports)
				|| (updateMode.isFullExport() && addTestCoverageInFullExports);
	}
}
