package com.melnevo.index.testgap;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.trend.NewlyCoveredMethodsIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Updates the test gap information of a commit: first carries the last tested timestamps of the methods over the code
 * changes of the commit ({@link TestInfoRegionUpdater}), then applies the line coverage uploaded for the commit
 * ({@link MethodLastTestedSynchronizer}).
 */
@ASolmeRioProcessor(description = "Updates the last tested timestamps of methods from code changes and line coverage.")
public class TestGapSynchronizer extends SolmeRioProcessorBase {

	/** Whether test gap analysis is enabled; when not, the processor does nothing. */
	@ASolmeRioFieldParameter(parameter = "enable-tga", attribute = "value", description = "Whether test gap analysis is enabled.")
	public boolean enabled;

	/** The commit being processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision being processed.")
	public CommitDescriptor commit;

	/** Index with delta information for the test gap. */
	@ASolmeRioFieldParameter(parameter = TestCoverageDeltaIndex.INDEX_NAME, attribute = "rw-index", description = "Index storing delta for method changes and test execution.")
	public TestCoverageDeltaIndex deltaIndex;

	/** Index containing all methods that have been executed at least once. */
	@ASolmeRioFieldParameter(parameter = ExecutedMethodIndex.INDEX_NAME, attribute = "rw-index", description = "Index storing all executed methods.")
	public ExecutedMethodIndex executedMethodIndex;

	/** Index containing the methods executed for the first time in a commit. */
	@ASolmeRioFieldParameter(parameter = NewlyCoveredMethodsIndex.INDEX_NAME, attribute = "rw-index", description = "Index storing all newly covered methods.")
	public NewlyCoveredMethodsIndex newlyCoveredMethodsIndex;

	/** The content index. */
	@ASolmeRioFieldParameter(parameter = TokenElementIndex.INDEX_NAME, attribute = "r-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/** The method infos of the commit. */
	private MethodInfoIndex methodInfoIndex;

	/** The delta of the method infos. */
	private KeyDelta methodInfoIndexDelta;

	/** The last tested index of the commit. */
	private MethodLastTestedIndex lastTestedIndex;

	/** The last tested indexes of the parent commits. */
	private MethodLastTestedIndex[] parentLastTestedIndexes;

	/** The partition last update indexes of the parent commits (none if the project has no such index). */
	private ExternalResultsPartitionLastUpdateIndex[] parentPartitionLastUpdateIndexes = new ExternalResultsPartitionLastUpdateIndex[0];

	/** The line coverage index. */
	private LineCoverageIndex coverageIndex;

	/** The delta of the line coverage index. */
	private KeyDelta coverageDelta;

	/** Sets the method info index and its delta. */
	@ASolmeRioParameter(name = MethodInfoIndex.INDEX_NAME, minOccurrences = 1, maxOccurrences = 1, description = "Index of the method infos.")
	public void setMethodInfoIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The method info index.") MethodInfoIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		methodInfoIndex = index;
		methodInfoIndexDelta = delta;
	}

	/** Sets the last tested index and those of the parent commits. */
	@ASolmeRioParameter(name = MethodLastTestedIndex.INDEX_NAME, minOccurrences = 1, maxOccurrences = 1, description = "Index of the last tested timestamps of methods.")
	public void setLastTestedIndexes(
			@ASolmeRioAttribute(name = "rw-index", description = "The last tested index.") MethodLastTestedIndex index,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The last tested indexes of the parents.") MethodLastTestedIndex[] parentIndexes) {
		lastTestedIndex = index;
		parentLastTestedIndexes = parentIndexes;
	}

	/** Sets the partition last update indexes of the parent commits. */
	@ASolmeRioParameter(name = ExternalResultsPartitionLastUpdateIndex.INDEX_NAME, minOccurrences = 0, maxOccurrences = 1, description = "Index of the last update timestamps of the external result partitions.")
	public void setPartitionLastUpdateIndexes(
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The partition last update indexes of the parents.") ExternalResultsPartitionLastUpdateIndex[] parentIndexes) {
		parentPartitionLastUpdateIndexes = parentIndexes;
	}

	/** Sets the line coverage index and its delta. */
	@ASolmeRioParameter(name = LineCoverageIndex.INDEX_NAME, minOccurrences = 1, maxOccurrences = 1, description = "The index storing the line coverage.")
	public void setCoverageIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The coverage index.") LineCoverageIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		coverageIndex = index;
		coverageDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		if (!enabled) {
			return null;
		}
		// The parents' last-tested indexes are read together with the partition last updates at the same parent, so
		// both arrays must be aligned; a parent without the latter index reads all its entries as valid.
		List<Map<String, Long>> partitionToLastUpdateMaps = new ArrayList<>();
		for (int i = 0; i < parentLastTestedIndexes.length; i++) {
			Map<String, Long> partitionToLastUpdate = null;
			if (i < parentPartitionLastUpdateIndexes.length) {
				partitionToLastUpdate = parentPartitionLastUpdateIndexes[i].getPartitionToLastUpdateMap();
			}
			partitionToLastUpdateMaps.add(partitionToLastUpdate);
		}
		TestInfoProcessorParameters parameters = new TestInfoProcessorParameters(commit, methodInfoIndex,
				new MethodInfoDelta(methodInfoIndexDelta), lastTestedIndex, parentLastTestedIndexes,
				partitionToLastUpdateMaps);

		new TestInfoRegionUpdater(parameters).updateLastTestedTimestamps();

		MethodLastTestedSynchronizer coverageSynchronizer = new MethodLastTestedSynchronizer(parameters);
		coverageSynchronizer.deltaIndex = deltaIndex;
		coverageSynchronizer.executedMethodIndex = executedMethodIndex;
		coverageSynchronizer.newlyCoveredMethodsIndex = newlyCoveredMethodsIndex;
		coverageSynchronizer.contentIndex = contentIndex;
		coverageSynchronizer.setCoverageStoreAndDelta(coverageIndex, coverageDelta);
		coverageSynchronizer.process();
		return null;
	}
}
