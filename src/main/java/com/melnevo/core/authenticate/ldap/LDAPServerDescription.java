package com.melnevo.core.authenticate.ldap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The options of this class specify an LDAP Server that Melnevo can bind to for authentication.
 */
@OptionCategory(category = EOptionCategory.AUTH, orderingHint = 100)
public class LDAPServerDescription extends ServerDescriptionBase {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Option description */
	public static final String OPTION_DESCRIPTION = "LDAP Server";

	/** The LDAP hostname */
	@JsonProperty("hostname")
	@OptionFieldDescription(description = "The hostname of the LDAP server")
	public String hostname = "";

	/** The LDAP port. Default for LDAP is 389 or LDAPS 636. */
	@JsonProperty("port")
	@OptionFieldDescription(description = "The port to be used. Default ports are 389 for LDAP and 636 for LDAPS")
	public int port = 389;

	/** Flag indicating whether the connection to LDAP should be done via SSL */
	@JsonProperty("useSSL")
	@OptionFieldDescription(description = "Whether to use SSL when connecting to the LDAP server")
	public boolean useSSL = false;

	/** The DN used for searching users. */
	@JsonProperty("baseDN")
	@OptionFieldDescription(description = "The base DN used for searching users")
	public String baseDN = "";

	/** The DN used for searching groups */
	@JsonProperty("groupsBaseDN")
	@OptionFieldDescription(description = "The base DN used for searching groups")
	public String groupsBaseDN = "";

	/** The LDAP attribute used for groups */
	@JsonProperty("groupAttribute")
	@OptionFieldDescription(description = "The LDAP attribute used for groups")
	public String groupAttribute = "cn";

	/** The DN used for the initial bind */
	@JsonProperty("bindDN")
	@OptionFieldDescription(description = "The DN used for the initial bind (optional)")
	public String bindDN = "";

	/** The password used for the initial bind */
	@JsonProperty("bindPassword")
	@APasswordOption
	@OptionFieldDescription(description = "The password used for the initial bind (optional)")
	public String bindPassword = "";

	/** The LDAP attribute for the login */
	@JsonProperty("loginAttribute")
	@OptionFieldDescription(description = "The LDAP attribute for the login")
	public String loginAttribute = "sAMAccountName";

	/** The LDAP attribute used to store group members */
	@JsonProperty("memberUid")
	@OptionFieldDescription(description = "The LDAP attribute used to store group members")
	public String memberUid = "member";

	/** The LDAP attribute for the first name */
	@JsonProperty("firstNameAttribute")
	@OptionFieldDescription(description = "The LDAP attribute for the first name")
	public String firstNameAttribute = "givenName";

	/** The LDAP attribute for the last name */
	@JsonProperty("lastNameAttribute")
	@OptionFieldDescription(description = "The LDAP attribute for the last name")
	public String lastNameAttribute = "sn";

	/** The LDAP attribute for the email */
	@JsonProperty("emailAttribute")
	@OptionFieldDescription(description = "The LDAP attribute for the email")
	public String emailAttribute = "mail";
	
	/** Synchronization schedule */
	@JsonProperty("updateSchedule")
	@OptionFieldDescription(description = "Automatic server synchronization schedule")
	@AScheduleOption(triggerClass = LDAPSynchronizeTriggerAuto.class)
	public String updateSchedule = "";

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.LDAP;
	}
	
	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Base class checks run first, and their error takes precedence over the LDAP-specific
		// checks.
		String superError = super.validate();

		if (superError != null) {
			return superError;
		}

		if (StringUtils.isEmpty(loginAttribute)) {
			return "Login attribute missing!";
		}

		if (StringUtils.isEmpty(groupAttribute)) {
			return "Group attribute missing!";
		}

		// Attribute checks come first, so an incomplete configuration is rejected without opening
		// a network connection.
		try {
			// Drops any cached pool for this key first, so validation connects with the current
			// settings rather than reusing an older connection.
			LDAPUtils.removeConnectionPool(this);
			LDAPConnectionPool pool = LDAPUtils.getConnectionPool(this);

			// Both base DNs must exist on the server. A null entry means it was not found, which
			// is reported separately from connection failures.
			SearchResultEntry userBaseDnEntry = pool.getEntry(baseDN);
			if (userBaseDnEntry == null) {
				return "User Base DN " + baseDN + " was not found.";

			}

			SearchResultEntry groupBaseDnEntry = pool.getEntry(groupsBaseDN);
			if (groupBaseDnEntry == null) {
				return "Group Base DN " + groupsBaseDN + " was not found.";
			}
		} catch (LDAPException e) {
			// Any LDAP failure, whether connecting, binding or searching, is reported as a
			// connection problem rather than being thrown.
			return "Could not connect to the server: " + e.toString();
		} finally {
			// Runs on every path, including the early returns, so a pool built only for validation
			// is never left in the cache.
			LDAPUtils.removeConnectionPool(this);
		}

		return null;
	}

	@Override
	public boolean isEmpty() {
		// Only the hostname decides emptiness. A description with other fields set but no hostname
		// still counts as empty.
		return StringUtils.isEmpty(hostname);
	}

	/** Returns LDAP or LDAPs url. */
	public String getUrl() {
		// The port is not adjusted for SSL. It stays at 389 unless it is configured explicitly.
		if (useSSL) {
			return "ldaps://" + hostname + ":" + port;
		}

		return "ldap://" + hostname + ":" + port;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getUrl();
	}
	
	/**
	 * Connections are cached. Some settings of the connection may change. Thereby, we must distinguish those
	 * connections.
	 */
	public String getConnectionPoolKey() {
		StringBuilder poolIdBuilder = new StringBuilder();
		// Every field that affects the connection or the lookups is concatenated, so a changed
		// setting yields a different cache key. The bind password is not part of the key. The
		// values are joined without separators, so different field splits could produce the same
		// key.
		poolIdBuilder.append(hostname).append(port).append(useSSL).append(baseDN).append(groupsBaseDN)
				.append(groupAttribute).append(bindDN).append(loginAttribute).append(memberUid)
				.append(firstNameAttribute).append(lastNameAttribute).append(emailAttribute).append(updateSchedule)
				.append(userServer);
		return poolIdBuilder.toString();
	}

}
