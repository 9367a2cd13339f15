/*
 * Describes a TFS server used only for authorization. It holds the name of stored external
 * credentials and an automatic sync schedule, and it reports TFS as its authentication tool.
 * Validation happens in two stages. The storage-free validate checks the base rules, the
 * credentials name and that a user server is set. The storage-aware validate looks up the named
 * credentials in the global external credentials index and test-connects with them.
 * getAccountCredentials is the shared lookup that TfsAuthorizationProvider also uses before
 * building its group strategies.
 */
package com.melnevo.core.authenticate.tfs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;
import com.melnevo.core.tfs.TfsConnection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.string.StringUtils;

/** Description of a TFS server for authorization only. */
@AOptionCategory(category = EOptionCategory.AUTH, orderingHint = 200)
public class TfsAuthorizationServerDescription extends ServerDescriptionBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The caption of this option in the UI.
	 */
	public static final String OPTION_DESCRIPTION = "TFS Authorization Server";

	/** TFS account name */
	@JsonProperty("accountCredentialsName")
	@AOptionFieldDescription(description = "The TFS server account")
	public String accountCredentialsName;

	/** Schedule trigger for automatic updates */
	@AScheduleOption(triggerClass = TfsAuthorizationSynchronizeTriggerAuto.class)
	@JsonProperty("updateSchedule")
	@AOptionFieldDescription(description = "Automatic server synchronization schedule")
	public String updateSchedule = "";

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.TFS;
	}

	/**
	 * A description counts as empty based solely on the credentials name; the schedule and
	 * inherited fields play no part.
	 */
	@Override
	public boolean isEmpty() {
		return StringUtils.isEmpty(accountCredentialsName);
	}

	/**
	 * Returns the first error message found, or null when valid. Base errors are checked first, so
	 * a base failure hides a missing account name.
	 */
	@Override
	public String validate() {
		String superError = super.validate();
		if (null != superError) {
			return superError;
		}

		if (StringUtils.isEmpty(accountCredentialsName)) {
			return "Account name missing";
		}

		// userServer is inherited. It must be set because this description supplies no user
		// information of its own, so users have to come from another server.
		if (StringUtils.isEmpty(userServer)) {
			return "TFS can only be used for authorization, please specify an user server";
		}

		return null;
	}

	/**
	 * Runs the base storage checks first, then resolves the credentials from the global storage
	 * system rather than any local one.
	 */
	@Override
	public String validate(IStorageInfo storageInfo) throws StorageException {
		String superError = super.validate(storageInfo);
		if (null != superError) {
			return superError;
		}

		try {
			ExternalCredentialsIndex externalCredentialsIndex = IndexUtils
					.openExternalCredentialsIndex(storageInfo.getGlobalStorageSystem());
			ExternalCredentials credentials = getAccountCredentials(externalCredentialsIndex);
			// A null result means no credentials are stored under accountCredentialsName, which is
			// reported as a message rather than thrown.
			if (credentials == null) {
				return "Provided account credentials do not exist, please create account credentials '"
						+ accountCredentialsName + "' first";
			}

			// Opens a test connection with the stored URI, username and password. A
			// ConnectorValidationException becomes a returned message, while StorageException
			// still propagates to the caller.
			TfsConnection.validate(credentials.uri, credentials.username, credentials.password);
			return null;
		} catch (ConnectorValidationException e) {
			return "Could not validate connection: " + e.getMessage();
		}
	}

	/**
	 * Get the account credentials from the db if exists.
	 */
	public ExternalCredentials getAccountCredentials(ExternalCredentialsIndex externalCredentialsIndex)
			throws StorageException {
		// Returns null when nothing is stored under the name. validate turns that into a message,
		// and the provider's getCredentials turns it into a BadRequestException.
		return externalCredentialsIndex.getExternalCredentials(accountCredentialsName);
	}

}
