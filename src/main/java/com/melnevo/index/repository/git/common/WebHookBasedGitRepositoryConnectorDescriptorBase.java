/*
 * Checks that the instance base URL is configured before running the superclass validation. When a
 * project is configured, it first makes sure a web hook exists, unless the automatic web hook
 * creation feature toggle is enabled. It also adds the account credentials and repository path to
 * the trigger parameters. Subclasses decide how a hook is detected and registered through
 * ensureHookIsConfigured.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.core.options.BaseUrlOption;

import java.io.UnsupportedEncodingException;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Base class for descriptors for web hook based repositories, which make
 * connectors for providers (such as GitHub and Bitbucket Cloud) that provide
 * simple REST APIs for web hook management.
 */
public abstract class WebHookBasedGitRepositoryConnectorDescriptorBase
		extends GitRepositoryManagementConnectorDescriptorBase {

	protected WebHookBasedGitRepositoryConnectorDescriptorBase(
			ERepositoryConnector type) {
		super(type);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		try {
			// A missing base URL fails validation before super.validate runs, so the superclass
			// checks are skipped in that case. A storage error while reading the option is
			// wrapped, so callers only ever see a ConnectorValidationException.
			if (BaseUrlOption.getBaseUrl(serverOptionIndex) == null) {
				throw new ConnectorValidationException(
						"Instance base URL not configured! Please ask your Melnevo administrator to configure the base URL.");
			}
		} catch (StorageException e) {
			throw new ConnectorValidationException(e);
		}
		super.validate();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		try {
			// The hook is ensured before super.configureProject. Any storage, service or encoding
			// failure is wrapped in a ProjectConfigurationException, which aborts configuration
			// before the superclass step.
			if (!EFeatureToggle.DISABLE_AUTOMATIC_WEBHOOK_CREATION
					.isEnabled()) {
				ensureHookIsConfigured();
			}
		} catch (StorageException | ServiceCallException
				| UnsupportedEncodingException e) {
			throw new ProjectConfigurationException(e);
		}
		super.configureProject(proxy);
	}

	@Override
	protected void setPullRequestSynchronizerParameters(
			TriggerBuilder trigger) {
		super.setPullRequestSynchronizerParameters(trigger);
		// The account identifier is added on top of whatever the superclass already set.
		trigger.addBlockParameter("auth.account-credentials",
				accountIdentifier.getAccountIdentifier());
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {
		super.setCommonParameters(trigger);
		// The key has the form parameter.attribute, matching the "repository-path" / "value"
		// annotation on the repositoryPath field of WebHookBasedGitRepositoryConnectorBase; the
		// name key below follows the same scheme.
		trigger.addBlockParameter("repository-path.value", this.url);
	}

	@Override
	protected String getRepositoryNameBlockParameter() {
		return "repository-name.value";
	}

	/**
	 * Checks whether a web hook is present and, if not, registers a Melnevo
	 * web hook.
	 */
	protected abstract void ensureHookIsConfigured()
			throws StorageException, ServiceCallException,
			UnsupportedEncodingException;
}
