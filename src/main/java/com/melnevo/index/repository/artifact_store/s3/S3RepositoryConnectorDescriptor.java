/*
 * Describes an S3 bucket as an artifact-store source. It holds the user's options: the bucket, key
 * prefixes, include and exclude key patterns, and whether to use a credentials process. It passes
 * these options to the runtime as block parameters, which S3RepositoryInfo binds by the same keys.
 * init must run before validate and checkConnection, because init is the only place
 * credentialsProcess gets filled. validate checks the options, and checkConnection makes a
 * zero-key listing request to prove that the bucket is reachable with the chosen credentials.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.amazonaws.SdkBaseException;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorDescriptorBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.error.ExceptionUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class S3RepositoryConnectorDescriptor
		extends ArtifactStoreRepositoryConnectorDescriptorBase {

	/* package */ static final String EMPTY_BUCKET_ERROR_MESSAGE = "Bucket name must not be empty";
	/**
	 * These option names are also the keys S3RepositoryInfo passes to getOptionValue, so renaming
	 * one breaks reading the configuration back.
	 */
	public static final String BUCKET_OPTION = "Bucket";
	public static final String KEY_PREFIXES_OPTION = "Key Prefixes";
	public static final String INCLUDED_KEYS_PATTERN_OPTION = "Included Key Patterns";
	public static final String EXCLUDED_KEYS_PATTERN_OPTION = "Excluded Key Patterns";
	/* package */ static final String USE_CREDENTIALS_PROCESS_OPTION = "Use Credentials Process";

	@ConfigExposed(name = BUCKET_OPTION, description = "The name of the bucket to read the data from.")
	private String bucketName;

	@ConfigExposed(name = KEY_PREFIXES_OPTION, description = "Strings indicating the prefixes to be used when fetching keys from the bucket. "
			+ "Separate multiple strings with a comma.")
	private List<String> keyPrefixes = new ArrayList<>();

	/**
	 * The default "*.zip" applies only when the user leaves this option unset; the list is passed
	 * on unchanged as block parameters.
	 */
	@ConfigExposed(name = INCLUDED_KEYS_PATTERN_OPTION, description = "Ant patterns describing the keys to be used for finding archive files from the bucket. "
			+ "Supported wildcards are '*' and '?'. Separate multiple patterns with comma or newline.")
	private List<String> includedKeyPatterns = new ArrayList<>(List.of("*.zip"));

	@ConfigExposed(name = EXCLUDED_KEYS_PATTERN_OPTION, description = "Ant patterns describing the keys to be excluded from the bucket. "
			+ "Keys will be matched case-insensitively.")
	private List<String> excludedKeyPatterns = new ArrayList<>();

	@ConfigExposed(name = USE_CREDENTIALS_PROCESS_OPTION, description = "If this option is enabled, "
			+ "the credentials process configured in global settings will be used for authentication, "
			+ "ignoring the username and password from the account.")
	private boolean useCredentialsProcess = false;
	/**
	 * Stays null unless useCredentialsProcess is set and the global setting has a value; init
	 * fills it and validate and checkConnection read it.
	 */
	private CredentialsProcess credentialsProcess;

	public S3RepositoryConnectorDescriptor() {
		super(ERepositoryConnector.S3);
	}

	/**
	 * The bucket name and the flag go out as single parameters, with the boolean written as "true"
	 * or "false". The three lists go out as multi-value parameters under the keys that
	 * S3RepositoryInfo's step parameter fields expect.
	 */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger, ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.setCommonParameters(trigger, proxy);
		trigger.addBlockParameter(S3RepositoryInfo.BUCKET_NAME, bucketName);
		trigger.addBlockParameter(S3RepositoryInfo.USE_CREDENTIALS_PROCESS_PARAMETER, String.valueOf(useCredentialsProcess));
		trigger.addBlockParameters(S3RepositoryInfo.INCLUDED_KEY_PATTERN_PARAMETER, includedKeyPatterns);
		trigger.addBlockParameters(S3RepositoryInfo.EXCLUDED_KEY_PATTERN_PARAMETER, excludedKeyPatterns);
		trigger.addBlockParameters(S3RepositoryInfo.KEY_PREFIX_PARAMETER, keyPrefixes);
	}

	@Override
	protected void createArchiveIndex(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Creates two indexes per repository, named from repositoryIdentifier. For example,
		// identifier "repo1" gives "repo1-s3-commit-resolution-cache". These names must stay in
		// step with renameArchiveIndex.
		proxy.createProjectIndex(S3ArchiveIndex.class, S3ArchiveIndex.createIndexName(repositoryIdentifier));
		proxy.createProjectIndex(S3CommitResolutionCacheIndex.class, repositoryIdentifier + "-s3-commit-resolution-cache");
	}

	@Override
	protected void renameArchiveIndex(TriggerBuilder trigger) {
		// Maps the generic index names used in S3RepositoryInfo's @IndexAccess fields onto the
		// per-repository names that createArchiveIndex creates.
		trigger.renameIndex("s3-archive-content", S3ArchiveIndex.createIndexName(repositoryIdentifier));
		trigger.renameIndex("s3-commit-resolution-cache", repositoryIdentifier + "-s3-commit-resolution-cache");
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		try {
			GlobalStorageSystem globalStorageSystem = context.getGlobalStorageSystem();
			// The global option is looked up only when the flag is on. Storing null when the
			// option is absent lets validate report the missing setting instead of failing here.
			if (useCredentialsProcess) {
				credentialsProcess = CredentialsProcess
						.retrieve(globalStorageSystem.openGlobalIndex(ServerOptionIndex.class))
						.orElse(null);
			}
		} catch (StorageException e) {
			throw new ProjectConfigurationException("Error initializing storage", e);
		}
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Empty-bucket and missing-process errors are thrown before super.validate runs, so they
		// are reported first.
		if (StringUtils.isEmpty(bucketName)) {
			throw new ConnectorValidationException(EMPTY_BUCKET_ERROR_MESSAGE);
		}

		if (useCredentialsProcess && credentialsProcess == null) {
			throw new ConnectorValidationException(String.format("The \"%s\" global setting must have a value if \"%s\" is enabled",
					"AWS Credentials Process Command", USE_CREDENTIALS_PROCESS_OPTION));
		}

		super.validate();
	}

	@Override
	protected void checkConnection() throws ConnectorValidationException {
		// When credentialsProcess is non-null, the client ignores username and password and runs
		// the process instead.
		SimpleS3Client client = new SimpleS3Client(url, username, password, credentialsProcess);
		try {
			client.validateCredentials();
		} catch (ConfigurationException e) {
			throw new ConnectorValidationException(e);
		}

		try {
			// With max keys 0 the request returns no keys; it only proves the bucket exists and
			// the credentials may list it.
			ListObjectsRequest objectsRequest = new ListObjectsRequest().withBucketName(bucketName).withMaxKeys(0);
			client.createAmazonS3Client().listObjects(objectsRequest);
		} catch (AmazonS3Exception exception) {
			String messagePrefix;
			// Known status codes get an explanatory prefix. For example, a 404 for bucket "logs"
			// gives "Bucket 'logs' does not exist. Details: " followed by the service's error
			// text; other codes use the service text alone.
			switch (exception.getStatusCode()) {
			case HttpStatus.SC_NOT_FOUND:
				messagePrefix = "Bucket '" + bucketName + "' does not exist. Details: ";
				break;
			case HttpStatus.SC_FORBIDDEN:
				messagePrefix = "The user may not have access to the bucket or doesn't have sufficient permissions. Details: ";
				break;
			default:
				messagePrefix = "";
				break;
			}
			String validationExceptionMessage = messagePrefix + exception.getErrorMessage();
			throw new ConnectorValidationException(validationExceptionMessage);
		} catch (SdkBaseException exception) {
			// A protocol failure carries a readable cause message somewhere in its chain, so the
			// first non-null one is surfaced.
			if (exception.getCause() instanceof ClientProtocolException) {
				Optional<String> message = ExceptionUtils.getFirstNonNullCauseMessage(exception.getCause());
				if (message.isPresent()) {
					throw new ConnectorValidationException("Connection failed to validate: " + message.get());
				}
			}
			// Reached when there is no protocol cause or no cause message; the full stack trace is
			// put into the error text.
			throw new ConnectorValidationException("Validation failed, but could not determine a useful message. Please provide the " +
					"stacktrace to the Melnevo support team to improve the error messages in the future: " +
					ExceptionUtils.getStacktraceAsString(exception));
		}
	}

	@Override
	protected String getRepositoryOrBucketName() {
		return bucketName;
	}

	@Override
	protected List<String> getExcludePatterns() {
		return excludedKeyPatterns;
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return S3ChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return S3ContentUpdater.class.getName();
	}

	/**
	 * Test hooks that set fields otherwise filled only through configuration binding.
	 */
	@VisibleForTesting
	/* package */ void setBucketNameForTesting(String bucketName) {
		this.bucketName = bucketName;
	}

	@VisibleForTesting
	/* package */ void useCredentialsProcessForTesting() {
		this.useCredentialsProcess = true;
	}
}
