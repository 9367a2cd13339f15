package com.melnevo.index.issues.rtc;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.lib.commons.logging.NoOpLogger;

/**
 * Connector descriptor for RTC. Exposes parameters set by the user, mostly used to connect to the RTC server.
 */
public class RtcBugTrackerConnectorDescriptor
		extends BugTrackerConnectorDescriptorBase {

	/** Additional filter expression for the fields of work items. */
	@ConfigExposed(name = "Field filter expression", visibility = EConfigVisibility.EXPERT, description =
			"A pattern to filter work items based on their fields. This is sent to the Reportable REST API and will be "
					+ "concatenated with a logical AND to any existing filters.")
	protected String additionalFieldFilter = null;

	/**
	 * Creates a descriptor without stored credentials.
	 */
	public RtcBugTrackerConnectorDescriptor() {
		this(null);
	}

	/**
	 * @param storedCredentials
	 * 		have to be filled if an existing descriptor is loaded from storage. To create a new
	 * 		descriptor pass {@code null}.
	 */
	public RtcBugTrackerConnectorDescriptor(AccountCredentials storedCredentials) {
		super(EIssueTracker.RTC, storedCredentials);
		// autoExpose runs after the super constructor, so the field filter above is exposed
		// together with the base parameters.
		autoExpose();
	}

	@Override
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalParameters(triggerBuilder);

		// A null filter is passed through unchanged when the user leaves the expression empty.
		triggerBuilder.addBlockParameter("field-filter.expression", additionalFieldFilter);
	}

	/**
	 * Trailing slashes are removed from the configured RTC server URL.
	 */
	@Override
	protected boolean shouldStripTrailingSlashFromUrl() {
		return true;
	}

	@Override
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		return RtcIssueSynchronizer.class;
	}

	@Override
	public void validateAccountDetails(String serverUrl, String username, String password)
			throws ConnectorValidationException {
		// The API is closed by try-with-resources, so a failure while closing turns into an
		// IOException, which is reported separately from credential errors. forceLogin makes
		// validation perform a real login, and the no-op logger keeps validation quiet.
		try (RtcWorkItemApi rtcApi = new RtcWorkItemApi(serverUrl, username, password, new NoOpLogger())) {
			rtcApi.forceLogin();
		} catch (BugTrackerException e) {
			// Each failure type gets its own message prefix, so the user can tell invalid
			// credentials apart from an invalid URL.
			throw new ConnectorValidationException("Invalid credentials: " + e.getMessage(), e);
		} catch (URISyntaxException e) {
			throw new ConnectorValidationException("Invalid URL: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new ConnectorValidationException("Failed to close resources: " + e.getMessage(), e);
		}
	}
}
