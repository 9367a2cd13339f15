package com.melnevo.core.authenticate.tfs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;
import com.melnevo.core.tfs.TfsConnection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The options of this class specify a TFS instance with which is used for authorization via TFS group membership.
 * Melnevo will reuse the connector configuration defined in TFS accounts.
 */
@OptionCategory(category = EOptionCategory.AUTH, orderingHint = 200)
public class TfsAuthorizationServerDescription extends ServerDescriptionBase {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Option description */
	public static final String OPTION_DESCRIPTION = "TFS Authorization Server";

	/** The TFS account name */
	@JsonProperty("accountCredentialsName")
	@OptionFieldDescription(description = "The TFS server account")
	public String accountCredentialsName;
	
	/** Synchronization schedule */
	@JsonProperty("updateSchedule")
	@OptionFieldDescription(description = "Automatic server synchronization schedule")
	@AScheduleOption(triggerClass = TfsAuthorizationSynchronizeTriggerAuto.class)
	public String updateSchedule = "";

	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.TFS;
	}

	@Override
	public boolean isEmpty() {
		return StringUtils.isEmpty(accountCredentialsName);
	}

	/** Validate the option */
	@Override
	public String validate() {
		// Base class validation errors are returned before the TFS-specific checks.
		String superError = super.validate();

		if (superError != null) {
			return superError;
		}

		if (StringUtils.isEmpty(accountCredentialsName)) {
			return "Account name missing";
		}
		
		// TFS only supplies group membership, so a separate user server must provide
		// authentication.
		if (StringUtils.isEmpty(userServer)) {
			return "TFS can only be used for authorization, please specify an user server";
		}

		return null;
	}

	/** Validates the connection to the TFS instance */
	@Override
	public String validate(IStorageInfo storageInfo) throws StorageException {
		String superError = super.validate(storageInfo);

		if (superError != null) {
			return superError;
		}

		try {
			// Looks up credentials by account name in the global storage, not a project store.
			ExternalCredentialsIndex externalCredentialsIndex = 	IndexUtils.openExternalCredentialsIndex(storageInfo.getGlobalStorageSystem());
			ExternalCredentials credentials = getAccountCredentials(externalCredentialsIndex);

			// A name with no stored credentials is reported as a configuration error instead of
			// failing later in the connection check.
			if (credentials == null) {
				return "Provided account credentials do not exist, please create account credentials '"
						+ accountCredentialsName + "' first";
			}

			// This is set to throw an exception on invalid state
			TfsConnection.validate(credentials.uri, credentials.username, credentials.password);
		} catch (ConnectorValidationException e) {
			// Connection failures become a message. StorageException still propagates to the
			// caller.
			return "Could not validate connection: " + e.getMessage();
		}

		return null;
	}

	/** Get the account credentials from the external credentials */
	public ExternalCredentials getAccountCredentials(ExternalCredentialsIndex externalCredentialsIndex)
			throws StorageException {

		// Returns whatever the index yields for the name, which can be null when no such account
		// exists, as checked in validate.
		return externalCredentialsIndex.getExternalCredentials(accountCredentialsName);

	}

	

}
