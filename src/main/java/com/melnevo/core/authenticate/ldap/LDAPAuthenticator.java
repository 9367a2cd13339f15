/*
 * Checks a user's password against an LDAP server in two steps: LDAPUtils first resolves the
 * user's distinguished name from the server settings and option index, then a bind with that DN
 * and the password runs on a connection of its own. Only a bind whose result code is SUCCESS
 * counts as a login; a missing DN, any other result code or an LDAPException each give false.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.NamedServer;
import com.melnevo.core.authenticate.base.ToolAuthenticatorBase;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.Log4jLoggerBridge;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;

/**
 * Authenticator which checks user name and password against an LDAP server
 * using a bind operation. The type of login field is specified by the LDAP
 * server config.
 */
public class LDAPAuthenticator extends ToolAuthenticatorBase<LDAPServerDescription> {

	/** The Constant IDENTIFIER. */
	public static final String IDENTIFIER = LDAPAuthenticator.class.getSimpleName();

	/** Logger for this class. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Constructor.
	 */
	public LDAPAuthenticator() {
		// Hands the base class this logger, the LDAP tool kind and the description type this
		// authenticator works with.
		super(LOGGER, EAuthenticationTool.LDAP, LDAPServerDescription.class);
	}

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		return IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean authenticate(NamedServer<LDAPServerDescription> server, User user, String password,
			ServerOptionIndex optionIndex) throws StorageException {
		LDAPConnection connection = null;
		String dn = null;
		try {
			dn = LDAPUtils.getUserDN(server.getDescription(), user, server.getName(), optionIndex,
					new Log4jLoggerBridge(LOGGER));
			// Returns before any connection is opened, so no bind is ever tried with a null DN.
			if (dn == null) {
				return false;
			}

			// A bind changes the authenticated identity of the connection it runs on, so it gets
			// its own connection, which the finally block closes.
			connection = LDAPUtils.createSingleConnection(server.getDescription());
			BindResult result = connection.bind(dn, password);
			return determineResultSuccess(result);
		} catch (LDAPException e) {
			// The DN may still be null here if the lookup itself threw; the password is never part
			// of the message.
			LOGGER.warn(
					"LDAP login for user " + user + " on " + server + " using DN " + dn + " failed: " + e.toString(),
					e);
			return false;
		} finally {
			// The connection is null when the DN lookup failed or threw before it was created.
			if (connection != null) {
				connection.close();
			}
		}
	}

	/** Checks the result of the bind operation and logs errors. */
	private static boolean determineResultSuccess(BindResult result) {
		ResultCode resultCode = result.getResultCode();
		// Any code other than SUCCESS is logged together with the whole bind result and treated as
		// a failed login.
		if (resultCode.equals(ResultCode.SUCCESS)) {
			return true;
		}

		LOGGER.warn("LDAP login failed: " + resultCode.toString() + "\n" + result.toString());
		return false;
	}
}
