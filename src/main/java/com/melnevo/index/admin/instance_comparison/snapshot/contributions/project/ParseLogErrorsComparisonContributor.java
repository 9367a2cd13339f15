/*
 * Turns a project's parse log into a log errors contribution. It keeps the entries whose commit
 * timestamp is before the context's end timestamp, counts them per uniform path and, in detailed
 * mode, also adds each kept entry to a detail contribution.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.core.log.parse.ParseLogEntry;
import com.melnevo.index.parse_log.ParseLogIndex;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;

public class ParseLogErrorsComparisonContributor extends ProjectComparisonContributorBase {

	public static final String PARSE_LOG_CONTRIBUTOR = "Parse Log Errors";

	@SuppressWarnings("unused")
	public ParseLogErrorsComparisonContributor(IComparisonContributorContext.ProjectContext context) {
		super(context);
	}

	@Override
	public LogErrorsComparisonContribution createComparisonInput() throws StorageException {
		ParseLogIndex parseLogIndex = getProjectStorageSystem().openProjectIndex(ParseLogIndex.class, null);
		List<ParseLogEntry> interestingLogEntries =
				parseLogIndex.getAllParseLogEntries().stream().filter(this::isBeforeEndTimestamp).toList();

		CounterSet<String> pathsWithErrorCount =
				interestingLogEntries.stream().map(ParseLogEntry::getUniformPath).collect(CounterSet.toCounterSet());

		// This stays null unless the context is detailed, so a plain run carries no detail.
		ParseLogErrorsComparisonDetailContribution detailContribution = null;
		if (context.detailed()) {
			detailContribution = new ParseLogErrorsComparisonDetailContribution();
			interestingLogEntries.forEach(detailContribution::add);
		}
		return new LogErrorsComparisonContribution(PARSE_LOG_CONTRIBUTOR, context.publicProjectId().toString(),
				pathsWithErrorCount, detailContribution);
	}

	private boolean isBeforeEndTimestamp(ParseLogEntry logEntry) {
		// The comparison is strict, so an entry whose commit is exactly at the end timestamp is
		// excluded.
		return logEntry.getCommit().getTimestamp() < context.endTimestamp();
	}
}
