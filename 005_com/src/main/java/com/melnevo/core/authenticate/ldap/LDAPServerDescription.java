package com.melnevo.core.authenticate.ldap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration object for LDAP servers.
 */
@AOptionCategory(category = EOptionCategory.AUTH, orderingHint = 100)
public class LDAPServerDescription extends ServerDescriptionBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Description for the option type. */
	public static final String OPTION_DESCRIPTION = "LDAP Server";

	/** The hostname of the LDAP server. Defaults to "". */
	@JsonProperty("hostname")
	@AOptionFieldDescription(description = "The hostname of the LDAP server")
	public String hostname = "";

	/** The port of the LDAP server. Default LDAP port. */
	@JsonProperty("port")
	@AOptionFieldDescription(description = "The port to be used. Default ports are 389 for LDAP and 636 for LDAPS")
	public int port = 389;

	/** Whether to use LDAPS. */
	@JsonProperty("useSSL")
	@AOptionFieldDescription(description = "Whether to use SSL when connecting to the LDAP server")
	public boolean useSSL = false;

	/** Base DN used for looking up users. */
	@JsonProperty("baseDN")
	@AOptionFieldDescription(description = "The base DN used for searching users")
	public String baseDN = "";

	/** Base DN used for looking up groups. */
	@JsonProperty("groupsBaseDN")
	@AOptionFieldDescription(description = "The base DN used for searching groups")
	public String groupsBaseDN = "";

	/** The attribute used to refer to groups. */
	@JsonProperty("groupAttribute")
	@AOptionFieldDescription(description = "The LDAP attribute used for groups")
	public String groupAttribute = "cn";

	/**
	 * The DN used for bind if necessary to retrieve information from the LDAP
	 * server.
	 */
	@JsonProperty("bindDN")
	@AOptionFieldDescription(description = "The DN used for the initial bind (optional)")
	public String bindDN = "";

	/**
	 * The password used for bind if necessary to retrieve information from
	 * the LDAP server.
	 */
	@JsonProperty("bindPassword")
	@APasswordOption
	@AOptionFieldDescription(description = "The password used for the initial bind (optional)")
	public String bindPassword = "";

	/** The login field to be searched on the server. */
	@JsonProperty("loginAttribute")
	@AOptionFieldDescription(description = "The LDAP attribute for the login")
	public String loginAttribute = "sAMAccountName";

	/**
	 * The attribute used for members in groups.
	 */
	@JsonProperty("memberUid")
	@AOptionFieldDescription(description = "The LDAP attribute used to store group members")
	public String memberUid = "member";

	/** The attribute used for the first name of the user. */
	@JsonProperty("firstNameAttribute")
	@AOptionFieldDescription(description = "The LDAP attribute for the first name")
	public String firstNameAttribute = "givenName";

	/** The attribute used last name attribute of the user. */
	@JsonProperty("lastNameAttribute")
	@AOptionFieldDescription(description = "The LDAP attribute for the last name")
	public String lastNameAttribute = "sn";

	/** The attribute user for the email address of the user. */
	@JsonProperty("emailAttribute")
	@AOptionFieldDescription(description = "The LDAP attribute for the email")
	public String emailAttribute = "mail";

	/**
	 * Schedule for automatic synchronization with LDAP servers. If left empty,
	 * no automatic synchronization will happen.
	 */
	@JsonProperty("updateSchedule")
	@AOptionFieldDescription(description = "Automatic server synchronization schedule")
	@AScheduleOption(triggerClass = LDAPSynchronizeTriggerAuto.class)
	public String updateSchedule = "";

	/** {@inheritDoc} */
	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.LDAP;
	}

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Base-class checks run first, and their message wins over the LDAP-specific checks.
		String superValidation = super.validate();
		if (superValidation != null) {
			return superValidation;
		}

		// Both attributes are required because user lookups and group lookups are built on them.
		if (StringUtils.isEmpty(loginAttribute)) {
			return "Login attribute missing!";
		}
		if (StringUtils.isEmpty(groupAttribute)) {
			return "Group attribute missing!";
		}

		try {
			// Any cached pool is discarded first so validation connects with the settings being
			// checked, not older ones.
			LDAPUtils.removeConnectionPool(this);
			LDAPConnectionPool pool = LDAPUtils.getConnectionPool(this);

			// Each base DN must exist as an entry, which also proves the connection and bind work.
			SearchResultEntry userBaseDnEntry = pool.getEntry(baseDN);
			if (userBaseDnEntry == null) {
				return "User Base DN " + baseDN + " was not found.";
			}

			SearchResultEntry groupBaseDnEntry = pool.getEntry(groupsBaseDN);
			if (groupBaseDnEntry == null) {
				return "Group Base DN " + groupsBaseDN + " was not found.";
			}

			// Returning null means the description is valid.
			return null;
		} catch (LDAPException e) {
			return "Could not connect to the server: " + e.toString();
		} finally {
			// The pool is removed again whatever the outcome, so a pool from an unsaved
			// description is not left in the cache.
			LDAPUtils.removeConnectionPool(this);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		// A description without a hostname counts as empty, whatever the other fields hold.
		return StringUtils.isEmpty(hostname);
	}

	/**
	 * returns the connection URL of the LDAP server. Examples are
	 * ldap://192.168.1.120:389 or ldaps://dc01.ldap.example:636
	 */
	public String getUrl() {
		// The port is used as given and is not switched when SSL is toggled, so enabling SSL also
		// needs the port changed.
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
	 * Returns the key of the connection pool for this server. The key differs
	 * whenever any connection-relevant field differs.
	 */
	public String getConnectionPoolKey() {
		// Fields are joined without separators, so distinct configurations could in principle
		// yield the same key.
		StringBuilder poolIdBuilder = new StringBuilder();

		// bindPassword is not part of the key, so a changed password alone does not produce a new
		// pool key.
		poolIdBuilder.append(hostname).append(port).append(useSSL).append(baseDN).append(groupsBaseDN)
				.append(groupAttribute).append(bindDN).append(loginAttribute).append(memberUid)
				.append(firstNameAttribute).append(lastNameAttribute).append(emailAttribute).append(updateSchedule)
				.append(userServer);

		return poolIdBuilder.toString();
	}
}
