package com.melnevo.index.repository.artifact_store;

import com.melnevo.index.repository.artifact_store.revision_interpretation.IRevisionInterpretation;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * {@link IArtifactStoreTimestampResolver} that extracts the revision from the item's path and
 * passes the revision to a {@link IRevisionInterpretation} to resolve to a commit.
 */
public class ItemPathInterpretingTimestampResolver implements IArtifactStoreTimestampResolver {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * A utility that extracts a revision from a full item path.
	 */
	private final PatternBasedItemPathExtractor revisionExtractor;
	/**
	 * Interpretation to compute timestamps for revisions.
	 */
	private final IRevisionInterpretation timestampInterpretation;
	/**
	 * The ignoreExtractionFailures parameter indicates whether exceptions during revision and
	 * timestamp extraction should be ignored.
	 */
	private final boolean ignoreExtractionFailures;

	public ItemPathInterpretingTimestampResolver(PatternBasedItemPathExtractor revisionExtractor,
												 IRevisionInterpretation timestampInterpretation, boolean ignoreExtractionFailures) {
		this.revisionExtractor = revisionExtractor;
		this.timestampInterpretation = timestampInterpretation;
		this.ignoreExtractionFailures = ignoreExtractionFailures;
	}

	@Override
	public Optional<Pair<String, CommitDescriptor>> resolveRevisionAndTimestamp(SimpleArtifactStoreClientBase.ItemData item,
																				@Nullable String branchName) throws RepositoryException {
		String fullPath = item.getFullPath();
		try {
			// Both extraction and interpretation failures go through this one handler, so when
			// failures are ignored, a path whose revision cannot be extracted and a revision that
			// cannot be resolved both give an empty result instead of aborting the whole
			// collection.
			String revision = revisionExtractor.extractFrom(fullPath);
			return resolveTimestamp(revision, branchName).map(timestamp -> Pair.createPair(revision, timestamp));
		}catch (RepositoryException | ExtractionFailedException e){
			// Without the ignore flag the failure is rethrown wrapped, with the path in the
			// message, so one bad item stops the run.
			if (!ignoreExtractionFailures) {
				throw new RepositoryException("There was an error during timestamp interpretation of path: " + fullPath, e);
			}
			LOGGER.warn("Ignoring timestamp extraction failure due to configuration setting.", e);
			return Optional.empty();
		}
	}

	@Override
	public Optional<CommitDescriptor> resolveTimestamp(String revision, @Nullable String branchName) throws RepositoryException {
		// No branch check is done here; a null branch name is passed straight to the
		// interpretation.
		return timestampInterpretation.interpretRevision(revision, branchName);
	}

	@Override
	public boolean mayRequireReschedule() {
		return timestampInterpretation.mayRequireReschedule();
	}

	@Override
	public void close() {
		timestampInterpretation.close();
	}
}
