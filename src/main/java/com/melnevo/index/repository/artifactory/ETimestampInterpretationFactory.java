package com.melnevo.index.repository.artifactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Handles the multiple ways in which timestamps in a repository can be
 * interpreted.
 */
public enum ETimestampInterpretationFactory {

	DATE {
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter,
				IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree)
				throws RepositoryException {
			SimpleDateFormat dateFormat;
			try {
				// The parameter is a SimpleDateFormat pattern; a malformed pattern fails here,
				// when the interpretation is created, not later for each value.
				dateFormat = new SimpleDateFormat(parameter);
			} catch (IllegalArgumentException e) {
				throw new RepositoryException("Invalid date format '" + parameter + "': " + e.getMessage(), e);
			}

			return new ITimestampInterpretation() {
				@Override
				public long interpretTimestamp(String value, String branchName) throws RepositoryException {
					try {
						// The returned interpretation shares one SimpleDateFormat instance, which
						// is not thread-safe, so calls on it from several threads must not
						// overlap. Unparsed trailing text is ignored by parse, so "2020-01-01x"
						// with pattern "yyyy-MM-dd" still succeeds.
						return dateFormat.parse(value).getTime();
					} catch (ParseException e) {
						throw new RepositoryException("Could not parse date value '" + value + "': " + e.getMessage(),
								e);
					}
				}
			};
		}
	}, TIMESTAMP {
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter,
				IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree)
				throws RepositoryException {
			final long factor;
			// Only the exact lowercase strings "seconds" and "millis" are accepted; anything else
			// is rejected here.
			switch (parameter) {
			case TIMESTAMP_SECONDS:
				factor = 1000L;
				break;
			case TIMESTAMP_MILLIS:
				factor = 1L;
				break;
			default:
				throw new RepositoryException("Invalid timestamp parameter '" + parameter + "'.");
			}

			return new ITimestampInterpretation() {
				@Override
				public long interpretTimestamp(String value, String branchName) throws RepositoryException {
					try {
						// With "seconds", "1600000000" becomes 1600000000000 ms. The
						// multiplication is not checked, so very large second values overflow
						// silently.
						return Long.parseLong(value) * factor;
					} catch (NumberFormatException e) {
						throw new RepositoryException(
								"Could not parse timestamp value '" + value + "': " + e.getMessage());
					}
				}
			};
		}
	},
	SVN {
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter,
				IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree)
				throws RepositoryException {
			return new SvnTimestampInterpretation(resolveCredentials(parameter, externalCredentialsProvider));
		}
	},
	GIT {
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter,
				IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree)
				throws RepositoryException {
			return new GitTimestampInterpretation(resolveCredentials(parameter, externalCredentialsProvider));
		}
	},
	CONNECTOR {
		@Override
		protected ITimestampInterpretation createFromParameter(String parameter,
				IExternalCredentialsProvider externalCredentialsProvider,
				ICommitTree foreignCommitTree) {
			// No credentials are resolved here; the foreign commit tree alone resolves revisions.
			return new ConnectorRevisionInterpretation(foreignCommitTree);
		}
	};

	private static final String TIMESTAMP_SECONDS = "seconds";
	private static final String TIMESTAMP_MILLIS = "millis";

	/**
	 * Interface for interpreting revision strings as timestamps
	 */
	public interface ITimestampInterpretation {

		/**
		 * Converts the revision string to a timestamp using the specified strategy
		 */
		long interpretTimestamp(String revision, String branchName) throws RepositoryException;

		/** Closes any resources that may have been opened for timestamp resolution */
		default void close() {
			// default implementation does nothing!
		}
	}

	/**
	 * Creates a timestamp interpretation from a textual description. To obtain the
	 * necessary credentials the given {@link IExternalCredentialsProvider} is
	 * used; the foreign commit tree is used for connector-based interpretations.
	 */
	public static ITimestampInterpretation createFromDescriptor(String descriptor,
			IExternalCredentialsProvider externalCredentialsProvider,
			ICommitTree foreignCommitTree)
			throws RepositoryException {
		// The descriptor is split twice, once here and once inside determineInterpretation; only
		// the first colon separates kind from parameter, so "DATE:yyyy-MM-dd HH:mm" keeps its
		// later colons in the parameter.
		return determineInterpretation(descriptor).createFromParameter(splitDescriptor(descriptor)[1],
				externalCredentialsProvider, foreignCommitTree);
	}

	/**
	 * Determines the interpretation from the descriptor
	 */
	private static ETimestampInterpretationFactory determineInterpretation(String descriptor)
			throws RepositoryException {
		// The kind before the colon is matched ignoring case, so "git:" and "GIT:" select the same
		// constant.
		ETimestampInterpretationFactory timestampInterpretationFactory = EnumUtils
				.valueOfIgnoreCase(ETimestampInterpretationFactory.class, splitDescriptor(descriptor)[0]);
		// throwInvalidException always throws, so a null result never reaches the return below.
		if (timestampInterpretationFactory == null) {
			throwInvalidException(descriptor, "Unknown interpretation: '" + splitDescriptor(descriptor)[0] + "'");
		}
		return timestampInterpretationFactory;
	}

	/**
	 * Splits the given descriptor at the first : and returns the 2 resulting
	 * strings. If no : is contained in the string a {@link RepositoryException} is
	 * thrown.
	 */
	private static String[] splitDescriptor(String descriptor) throws RepositoryException {
		String[] split = descriptor.split(":", 2);

		// split with limit 2 yields a single element when there is no colon; an empty parameter
		// such as "SVN:" still gives two elements and passes.
		if (split.length < 2) {
			throwInvalidException(descriptor, "missing colon!");
		}

		return split;
	}

	/**
	 * Extracts the connector id that is referenced by the given timestamp
	 * descriptor, if any is referenced. Otherwise returns empty optional.
	 */
	public static Optional<String> getReferencedConnectorId(String descriptor) throws RepositoryException {
		// Only CONNECTOR descriptors reference a connector; for them the whole text after the
		// first colon is returned as the id.
		if (determineInterpretation(descriptor) == CONNECTOR) {
			return Optional.of(splitDescriptor(descriptor)[1]);
		}
		return Optional.empty();
	}

	/**
	 * Creates the timestamp interpretation for the given parameter.
	 */
	protected abstract ITimestampInterpretation createFromParameter(String parameter,
			IExternalCredentialsProvider externalCredentialsProvider, ICommitTree foreignCommitTree)
			throws RepositoryException;

	/**
	 * Attempts to resolve the {@link ExternalCredentials} with the given id using
	 * the provided {@link IExternalCredentialsProvider}. Throws an exception, if no
	 * credentials can be found.
	 */
	static ExternalCredentials resolveCredentials(String id, IExternalCredentialsProvider externalCredentialsProvider)
			throws RepositoryException {
		try {
			ExternalCredentials credentials = externalCredentialsProvider.getExternalCredentials(id);

			// A missing credential set surfaces as a RepositoryException naming the id, just like
			// storage failures below.
			if (credentials == null) {
				throw new RepositoryException("Credentials with id " + id + " not found!");
			}

			return credentials;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Helper method for throwing in invalid timestamp interpretation exception
	 */
	private static void throwInvalidException(String descriptor, String msg) throws RepositoryException {
		throw new RepositoryException("Invalid timestamp interpretation '" + descriptor + "': " + msg);
	}

}
