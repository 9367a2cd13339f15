package org.solmerio.engine.index.configuration.model;

import java.util.Optional;

import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/**
 * Used as parameter for the initialization of config/analysis configurations in case
 * static data needs to be injected at runtime.
 */
public class ConfigurationInitializationContext {

	/** The calling user, if any. */
	private final Optional<String> username;

	/** The global storage system. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** The credentials provider, if any. */
	private final IExternalCredentialsProvider externalCredentialsProvider;

	/** The reason why this context is used. */
	private final EInitializationReason reason;

	/** Constructor. */
	public ConfigurationInitializationContext(SchemaAwareStorageSystem globalStorageSystem,
			IExternalCredentialsProvider externalCredentialsProvider) {
		// Defaults to no user and reason OTHER.
		this(Optional.empty(), globalStorageSystem, externalCredentialsProvider, EInitializationReason.OTHER);
	}

	/** Constructor. */
	public ConfigurationInitializationContext(Optional<String> username,
			SchemaAwareStorageSystem globalStorageSystem, IExternalCredentialsProvider externalCredentialsProvider,
			EInitializationReason reason) {
		this.username = username;
		this.globalStorageSystem = globalStorageSystem;
		this.externalCredentialsProvider = externalCredentialsProvider;
		this.reason = reason;
	}

	/** Returns the calling user, if any. */
	public Optional<String> getUsername() {
		return username;
	}

	/** Returns the global storage system. */
	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		return globalStorageSystem;
	}

	/** Returns the credentials provider, if any. */
	public IExternalCredentialsProvider getExternalCredentialsProvider() {
		// May be null; callers must check it.
		return externalCredentialsProvider;
	}

	/** Returns the reason why this context is used. */
	public EInitializationReason getReason() {
		return reason;
	}

	/** Enum for the reason of calling {@link ConfigurationBase#init} */
	public enum EInitializationReason {

		/** The purpose of loading this config is project creation. */
		PROJECT_CREATION,

		/** The purpose is to reload the configuration as part of a re-analysis. */
		PROJECT_REANALYSIS,

		/** The purpose is to back-up/restore the configurations. */
		BACKUP,

		/** Arbitrary other reason. */
		OTHER
	}
}
