/*
 * Turns a textual spec such as "GIT:<credentials id>" into a ready IRevisionInterpretation.
 * createFromDescriptor splits the spec at its first colon through the nested descriptor record,
 * maps the name to a constant case-insensitively, and calls that constant's createFromParameter
 * with the remainder and a RevisionInterpretationContext holding the credentials provider, foreign
 * repository data, cache index and revision index. SVN and GIT resolve stored credentials first,
 * SVN is wrapped in a caching decorator when a cache index is present, and CONNECTOR picks one of
 * three implementations. Parse and credential failures surface as RepositoryException.
 */
package com.melnevo.index.repository.artifact_store.revision_interpretation;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;

import java.util.Optional;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Factory for {@link IRevisionInterpretation}s. Realizes a parser for the textual interpretation spec. These specs have
 * the following syntax (the interpretation name is matched case-insensitively):
 * <pre>
 *     SPEC ::= DATE | TIMESTAMP | SVN | GIT | CONNECTOR
 *     DATE ::= "DATE" ":" PATTERN
 *     PATTERN ::= java timestamp pattern
 *     TIMESTAMP ::= "TIMESTAMP" ":" TIMESTAMP-PARAMETER
 *     TIMESTAMP-PARAMETER ::= the parameter passed to the timestamp interpretation
 *     SVN ::= "SVN" ":" CREDENTIALS-ID
 *     GIT ::= "GIT" ":" CREDENTIALS-ID
 *     CREDENTIALS-ID ::= the id of stored external credentials describing the repository
 *     CONNECTOR ::= "CONNECTOR" ":" CONNECTOR-ID | "CONNECTOR"
 *     CONNECTOR-ID ::= the name of an upload connector
 * </pre>
 */
public enum ERevisionInterpretationFactory {

	/** See {@link RevisionIsDateInterpretation}. */
	DATE {
		@Override
		protected IRevisionInterpretation createFromParameter(String descriptorParameter,
															  RevisionInterpretationContext revisionInterpretationContext)
				throws RepositoryException {
			// The whole text after the first colon becomes the pattern, so colons inside it, as in
			// "DATE:HH:mm", survive the split.
			return RevisionIsDateInterpretation.create(descriptorParameter);
		}
	},

	/** See {@link RevisionIsTimestampInterpretation}. */
	TIMESTAMP {
		@Override
		protected IRevisionInterpretation createFromParameter(String descriptorParameter,
															  RevisionInterpretationContext revisionInterpretationContext)
				throws RepositoryException {
			return RevisionIsTimestampInterpretation.create(descriptorParameter);
		}
	},

	/** See {@link SvnRevisionInterpretation}. */
	SVN {
		@Override
		protected IRevisionInterpretation createFromParameter(String descriptorParameter,
															  RevisionInterpretationContext revisionInterpretationContext)
				throws RepositoryException {
			// Credentials are resolved before construction, so an unknown id fails here with a
			// RepositoryException rather than later, when a revision is interpreted.
			SvnRevisionInterpretation svnRevisionInterpretation = new SvnRevisionInterpretation(
					resolveCredentials(
							descriptorParameter,
							revisionInterpretationContext.externalCredentialsProvider
					)
			);
			// Without a cache index, as with the one-argument context constructor, the plain
			// interpretation is returned; otherwise it is wrapped in CommitCachingDecorator
			// together with the foreign repository identifier and the cache index.
			if (revisionInterpretationContext.artifactStoreCommitResolutionCacheIndex == null) {
				return svnRevisionInterpretation;
			}
			return new CommitCachingDecorator(
					svnRevisionInterpretation,
					revisionInterpretationContext.foreignRepositoryIdentifier,
					revisionInterpretationContext.artifactStoreCommitResolutionCacheIndex
			);
		}
	},

	/** See {@link GitRevisionInterpretation}. */
	GIT {
		@Override
		protected IRevisionInterpretation createFromParameter(String descriptorParameter,
															  RevisionInterpretationContext revisionInterpretationContext)
				throws RepositoryException {
			// Unlike SVN, the Git interpretation is never wrapped in the commit cache, and its
			// constructor rejects credentials whose URI is not a local file URL.
			return new GitRevisionInterpretation(
					resolveCredentials(
							descriptorParameter,
							revisionInterpretationContext.externalCredentialsProvider
					)
			);
		}
	},

	/**
	 * Decides between {@link GitConnectorRevisionInterpretation}, {@link ConnectorRevisionInterpretation}, and
	 * {@link ConnectorIndependentRevisionInterpretation}: without a parameter, the connector-independent one is used;
	 * otherwise the choice depends on whether the foreign connector is Git-based.
	 */
	CONNECTOR(true) {
		@Override
		protected IRevisionInterpretation createFromParameter(String descriptorParameter,
															  RevisionInterpretationContext revisionInterpretationContext) {
			// An empty parameter comes both from a bare "CONNECTOR" (no colon, allowed since the
			// parameter is optional) and from "CONNECTOR:" with nothing after the colon; both
			// select the connector-independent interpretation backed by the revision index.
			if (StringUtils.isEmpty(descriptorParameter)) {
				return new ConnectorIndependentRevisionInterpretation(
						revisionInterpretationContext.repositoryRevisionIndex
				);
			} else if (ERepositoryConnector.isGitBasedConnector(revisionInterpretationContext.foreignRepositoryConnectorType)) {
				// Reached only with a named connector: a Git-based foreign connector type selects
				// the Git variant, and any other type falls through to the generic connector
				// interpretation, both reading the foreign commit tree.
				return new GitConnectorRevisionInterpretation(revisionInterpretationContext.foreignCommitTree);
			}

			return new ConnectorRevisionInterpretation(revisionInterpretationContext.foreignCommitTree);
		}
	};

	/**
	 * True only for CONNECTOR; when false, fromString rejects a spec without a colon.
	 */
	private final boolean isParameterOptional;

	ERevisionInterpretationFactory(boolean isParameterOptional) {
		this.isParameterOptional = isParameterOptional;
	}

	/**
	 * Constants declared without arguments, namely DATE, TIMESTAMP, SVN and GIT, require a
	 * parameter.
	 */
	ERevisionInterpretationFactory() {
		this(false);
	}

	/** See class doc for syntax specification. */
	public static IRevisionInterpretation createFromDescriptor(String stringDescriptor,
															   RevisionInterpretationContext revisionInterpretationContext)
			throws RepositoryException {
		// A missing parameter, possible only for CONNECTOR, is passed on as the empty string, so
		// "CONNECTOR" and "CONNECTOR:" build the same interpretation.
		TimestampInterpretationDescriptor descriptor = TimestampInterpretationDescriptor.fromString(stringDescriptor);
		return descriptor.interpretation().createFromParameter(descriptor.parameter().orElse(""),
				revisionInterpretationContext);
	}

	/**
	 * Given an {@code interpretationDescriptor} as passed to
	 * {@link ERevisionInterpretationFactory#createFromDescriptor(String, RevisionInterpretationContext)}, retrieves the
	 * name of the connector being referenced, if any.
	 */
	public static Optional<String> getReferencedConnectorId(String interpretationDescriptor)
			throws RepositoryException {
		// Parses with the same rules as createFromDescriptor, so an unknown name or missing colon
		// throws here too. For "CONNECTOR:build" this returns "build"; a bare "CONNECTOR" or any
		// other interpretation returns empty, while "CONNECTOR:" yields an empty string inside the
		// Optional.
		TimestampInterpretationDescriptor descriptor = TimestampInterpretationDescriptor.fromString(
				interpretationDescriptor);
		if (descriptor.interpretation == CONNECTOR) {
			return descriptor.parameter();
		}
		return Optional.empty();
	}

	protected abstract IRevisionInterpretation createFromParameter(String descriptorParameter,
																   RevisionInterpretationContext revisionInterpretationContext)
			throws RepositoryException;

	/**
	 * Both a null lookup result and a storage failure become RepositoryException, so callers
	 * handle a single exception type.
	 */
	private static ExternalCredentials resolveCredentials(String id,
														   IExternalCredentialsProvider externalCredentialsProvider)
			throws RepositoryException {
		try {
			ExternalCredentials credentials = externalCredentialsProvider.getExternalCredentials(id);
			if (credentials == null) {
				throw new RepositoryException("Credentials with id " + id + " not found!");
			}
			return credentials;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * A string representation of an {@link IRevisionInterpretation}. Consists of:
	 * <ul>
	 *     <li>An {@link ERevisionInterpretationFactory}.</li>
	 *     <li>[optional] A parameter to that factory.</li>
	 * </ul>
	 */
	private record TimestampInterpretationDescriptor(ERevisionInterpretationFactory interpretation,
													 Optional<String> parameter) {

		private static TimestampInterpretationDescriptor fromString(String rawDescriptor)
				throws RepositoryException {
			// Limit 2 splits at the first colon only: "SVN:repo:x" gives ["SVN", "repo:x"], and a
			// spec without a colon gives a single element, which later becomes an empty parameter.
			String[] parts = rawDescriptor.split(":", 2);

			ERevisionInterpretationFactory interpretation = determineInterpretation(parts[0]);
			// The name is resolved before the colon check, so an unknown name is reported as
			// unknown even when the colon is also missing.
			if (!interpretation.isParameterOptional && parts.length < 2) {
				throw new RepositoryException("Invalid timestamp interpretation '%s': missing colon!".formatted(
						rawDescriptor));
			}

			return new TimestampInterpretationDescriptor(
					interpretation,
					parts.length == 2 ? Optional.of(parts[1]) : Optional.empty()
			);
		}

		private static ERevisionInterpretationFactory determineInterpretation(String interpretationName)
				throws RepositoryException {
			// Matching ignores case, so "git" and "Git" both give GIT; a null result means no
			// constant matched and is turned into an exception naming the rejected text.
			ERevisionInterpretationFactory factory = EnumUtils.valueOfIgnoreCase(ERevisionInterpretationFactory.class,
					interpretationName);
			if (factory == null) {
				throw new RepositoryException(
						"Unknown timestamp interpretation: '%s'".formatted(interpretationName));
			}
			return factory;
		}

	}

	/**
	 * Parameters for the interpretation.
	 */
	public static class RevisionInterpretationContext {
		/**
		 * Each constant reads only the fields it needs: DATE and TIMESTAMP none, GIT the
		 * credentials provider, SVN also the identifier and cache index, and CONNECTOR the
		 * connector type, commit tree or revision index.
		 */
		private final IExternalCredentialsProvider externalCredentialsProvider;
		private final ERepositoryConnector foreignRepositoryConnectorType;
		private final String foreignRepositoryIdentifier;
		private final ICommitTree foreignCommitTree;
		private final ArtifactStoreCommitResolutionCacheIndexBase artifactStoreCommitResolutionCacheIndex;
		private final RepositoryRevisionIndex repositoryRevisionIndex;

		public RevisionInterpretationContext(IExternalCredentialsProvider externalCredentialsProvider,
											 ERepositoryConnector foreignRepositoryConnectorType,
											 String foreignRepositoryIdentifier,
											 ICommitTree foreignCommitTree,
											 ArtifactStoreCommitResolutionCacheIndexBase artifactStoreCommitResolutionCacheIndex,
											 RepositoryRevisionIndex repositoryRevisionIndex) {
			this.externalCredentialsProvider = externalCredentialsProvider;
			this.foreignRepositoryConnectorType = foreignRepositoryConnectorType;
			this.foreignRepositoryIdentifier = foreignRepositoryIdentifier;
			this.foreignCommitTree = foreignCommitTree;
			this.artifactStoreCommitResolutionCacheIndex = artifactStoreCommitResolutionCacheIndex;
			this.repositoryRevisionIndex = repositoryRevisionIndex;
		}

		/**
		 * Leaves every other field null, which is enough for DATE, TIMESTAMP, GIT and SVN; SVN
		 * then skips the commit cache.
		 */
		public RevisionInterpretationContext(IExternalCredentialsProvider externalCredentialsProvider) {
			this(externalCredentialsProvider, null, null, null, null, null);
		}
	}

}
