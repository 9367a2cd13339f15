package org.solmerio.engine.index.repository;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Base processor for {@link RepositoryTimestampMappingIndexBase}s. */
public abstract class RepositoryTimestampMappingSynchronizerBase extends RepositoryLogDeltaProcessorBase {

	/** Returns the index to which the records are written. */
	protected abstract RepositoryTimestampMappingIndexBase getIndex();

	/**
	 * Returns the parametrized regex to find the group id. Should contain ( ) for
	 * the group.
	 */
	protected abstract String getRegex();

	/** The parsed regex pattern. */
	private Pattern pattern;

	/** {@inheritDoc} */
	@Override
	public void processDelta(List<Long> timestamps, List<RepositoryLogEntry> logEntries) throws SolmeRioException {

		// The regex is compiled lazily once and cached on this instance, so later changes to the
		// regex are not picked up.
		if (pattern == null) {
			pattern = CommonUtils.compilePattern(getRegex());
		}

		SetMap<Long, String> values = new SetMap<>();

		for (RepositoryLogEntry entry : logEntries) {
			CCSMAssert.isNotNull(entry, "Entry missing from log entry, although key was present in the delta!");
			// Empty or missing messages are skipped, since there is nothing to match.
			if (StringUtils.isEmpty(entry.getMessage())) {
				// No further processing needed.
				continue;
			}

			Matcher matcher = pattern.matcher(entry.getMessage());
			// Every match counts, so one message can link a timestamp to several ids; the set map
			// drops repeats.
			while (matcher.find()) {
				String id = matcher.group(1);

				// Group 1 is null when the regex has no capturing group or the group did not take
				// part in the match.
				if (id == null) {
					throw new SolmeRioException("Pattern is missing parentheses!");
				}

				try {
					values.add(entry.getTimestamp(), id);
				} catch (NumberFormatException e) {
					getLogger().error("Encountered invalid (non-numeric) id: " + id);
				}
			}
		}

		// This is written even when nothing matched, in which case an empty map is written.
		getIndex().addValues(values);
	}
}
