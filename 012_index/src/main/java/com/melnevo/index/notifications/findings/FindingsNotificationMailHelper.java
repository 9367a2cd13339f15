/*
 * Builds the subject line and HTML body of a findings notification mail for one commit, and works
 * out which notification triggers that commit activates. The constructor loads the commit's
 * finding churn list and commit alerts from project indexes. It derives the activated triggers
 * from them and maps finding ids to blacklist info read at the commit's branch and timestamp; none
 * of this changes afterwards. buildSubject summarizes violated architectures and the counts of
 * alerts, added, unfixed and fixed findings. buildMailContent writes the commit header, the list
 * of met conditions and one capped, sorted block per activated trigger. The getters expose the
 * triggers and churn list in the form FindingsNotificationRule.matches takes as arguments.
 */
package com.melnevo.index.notifications.findings;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.index.architecture.ArchitectureFindingCreator;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationMailHelperBase;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * A helper class for {@link FindingsNotificationRule} to generate the subject and content of the E-Mail message that
 * will be send to the addresses specified in the rule. Additionally, this class determines which
 * {@link EFindingsNotificationTrigger}s are activated and provides them.
 */
public class FindingsNotificationMailHelper extends NotificationMailHelperBase {

	/** Maximum number of items per activated trigger */
	private static final int MAX_ITEMS_PER_ACTIVATED_TRIGGER = 10;

	/** The findingChurnList for the notification context */
	private final @Nullable FindingChurnList findingChurnList;

	/** The commit alerts for the notification context */
	private final CommitAlerts commitAlerts;

	/** All activated triggers */
	private final EnumSet<EFindingsNotificationTrigger> activatedTriggers;

	/** Key = findingId, value = {@link FindingBlacklistInfo} element */
	private final Map<String, FindingBlacklistInfo> blacklistedFindings;

	/**
	 * Order matters here: the churn list and alerts must be assigned before
	 * determineActivatedNotificationTriggers runs, because it reads both fields. Blacklist info is
	 * looked up only when a churn list exists; otherwise blacklistedFindings stays empty, and no
	 * finding is tagged or sorted as blacklisted.
	 */
	public FindingsNotificationMailHelper(NotificationContext notificationContext) throws StorageException {
		super(notificationContext);

		// Null when the churn list index has no entry for this commit; the methods below check for
		// null before using it.
		this.findingChurnList = notificationContext.getProjectStorageSystem()
				.openProjectIndex(FindingChurnListIndex.class, null).getEntry(notificationContext.getCommit());

		// Alerts come from the same storage for the same commit, and later code still guards them
		// against null.
		this.commitAlerts = notificationContext.getProjectStorageSystem()
				.openProjectIndex(CommitAlertIndex.class, null).getEntry(notificationContext.getCommit());

		this.activatedTriggers = determineActivatedNotificationTriggers();
		this.blacklistedFindings = new HashMap<>();
		if (findingChurnList != null) {
			List<FindingBlacklistInfo> filteredBlackListedFindings = determineBlacklistedFindings(findingChurnList);
			for (FindingBlacklistInfo blacklistInfo : filteredBlackListedFindings) {
				// Keyed by finding id, so appendBlackListTag and sortFindings can look up a
				// finding's blacklist type directly.
				blacklistedFindings.put(blacklistInfo.getFindingId(), blacklistInfo);
			}
		}
	}

	private List<FindingBlacklistInfo> determineBlacklistedFindings(FindingChurnList findingChurnList)
			throws StorageException {
		// Reads the blacklist index as it stood at the commit's timestamp on its branch, so tags
		// reflect that commit and not a later state.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(
				notificationContext.getCommit().getBranchName(), notificationContext.getCommit().getTimestamp());

		// Requests info for every id in the churn list's full finding map and drops null entries,
		// leaving only findings that have blacklist info.
		return CollectionUtils.filterNullEntries(
				notificationContext.getProjectStorageSystem().openProjectIndex(FindingBlacklistIndex.class,
						historyAccessOption).getBlacklistInfos(new ArrayList<>(findingChurnList.getAllFindings().keySet()
				)));
	}

	/**
	 * Scans all findings in the churn list, not only added ones, so an architecture can appear in
	 * the subject even when nothing new was added.
	 */
	private Set<String> getViolatedArchitectures() {
		Set<String> violatedArchitectures = new HashSet<>();
		@Nullable
		FindingChurnList findingsChurn = getFindingChurnList();

		if (findingsChurn == null) {
			return violatedArchitectures;
		}

		for (TrackedFinding finding : findingsChurn.getAllFindings().values()) {
			if (finding.getTypeId().equals(ArchitectureFindingCreator.FINDING_TYPE_ID)) {
				if (finding.getProperty("architecture") != null) {
					// Removes every '.architecture' occurrence, e.g. 'model/layers.architecture'
					// becomes 'model/layers'; the set drops duplicates, and its iteration order,
					// and hence the order in the subject, is not fixed.
					violatedArchitectures.add(finding.getProperty("architecture")
							.toString().replace(".architecture", ""));
				}
			}
		}

		return violatedArchitectures;
	}

	/**
	 * Builds the subject for the findings notification E-Mails
	 */
	@Override
	public String buildSubject(PublicProjectId projectId, String ruleName, String revisionNumber) {
		StringBuilder subject = new StringBuilder();

		// The rule name, revision and project always appear; each later part is appended only when
		// its count is non-zero or its set is non-empty.
		subject.append(ruleName + " for commit " + revisionNumber + " (" + projectId + ")");

		// The first appended part follows a colon and each later one a semicolon, e.g. 'R for
		// commit 42 (p): alerts: 2; added findings: 3; fixed: 1'.
		String separator = ":";

		Set<String> violatedArchitectures = getViolatedArchitectures();
		if (!violatedArchitectures.isEmpty()) {
			subject.append(separator + " violated architectures: " + String.join(", ", violatedArchitectures));
			separator = ";";
		}
		if (commitAlerts != null && commitAlerts.getAlertCount() > 0) {
			subject.append(separator + " alerts: " + commitAlerts.getAlertCount());
			separator = ";";
		}

		if (findingChurnList != null) {
			Collection<TrackedFinding> addedFindings = findingChurnList.getAddedFindings();
			if (!addedFindings.isEmpty()) {
				subject.append(separator + " added findings: " + addedFindings.size());
				separator = ";";
			}

			Collection<TrackedFinding> findingsInChangedCode = findingChurnList.getFindingsInChangedCode();
			if (!findingsInChangedCode.isEmpty()) {
				// 'unfixed' is the count of findings in changed code.
				subject.append(separator + " unfixed: " + findingsInChangedCode.size());
				separator = ";";
			}

			Collection<TrackedFinding> removedFindings = findingChurnList.getRemovedFindings();
			if (!removedFindings.isEmpty()) {
				// Last possible part, so the separator is not updated.
				subject.append(separator + " fixed: " + removedFindings.size());
			}
		}

		return subject.toString();

	}

	/**
	 * Builds the content for the findings notification E-Mails
	 */
	@Override
	public String buildMailContent(String baseUrl) {
		// The HTMLWriter writes into a StringWriter; close flushes it, so toString must come after
		// close.
		StringWriter stringWriter = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));

		appendCommitInformation(writer);
		appendActivatedTriggers(writer, activatedTriggers);

		// Blocks follow the EnumSet's order, which is the declaration order of the trigger
		// constants.
		for (EFindingsNotificationTrigger trigger : activatedTriggers) {
			appendActivatedTriggerBlock(writer, trigger, baseUrl);
		}

		writer.close();
		return stringWriter.toString();
	}

	/**
	 * Adds the triggers which are listed in this E-Mail
	 */
	private static void appendActivatedTriggers(HTMLWriter writer,
												EnumSet<EFindingsNotificationTrigger> activatedTriggers) {
		// With no activated triggers, neither the heading nor an empty list is written.
		if (!activatedTriggers.isEmpty()) {
			writer.addClosedTextElement(EHTMLElement.P, "The following conditions were met: ");
			writer.openElement(EHTMLElement.UL);
			for (EFindingsNotificationTrigger trigger : activatedTriggers) {
				writer.openElement(EHTMLElement.LI);
				writer.addClosedTextElement(EHTMLElement.B, trigger.getLongDescription());
				writer.closeElement(EHTMLElement.LI);
			}
			writer.closeElement(EHTMLElement.UL);
		}
	}

	/**
	 * Wraps every activated Trigger with bullet points
	 */
	private void appendActivatedTriggerBlock(HTMLWriter writer, EFindingsNotificationTrigger trigger, String baseUrl) {
		// Only these three triggers produce a block; any other activated trigger, or one whose
		// source data is null, adds nothing to the body.
		if (findingChurnList != null && trigger == EFindingsNotificationTrigger.ADDED_FINDINGS) {
			appendFindingChurnsBlock(writer, trigger, findingChurnList.getAddedFindings(), baseUrl);
		} else if (findingChurnList != null && trigger == EFindingsNotificationTrigger.FINDINGS_IN_CHANGED_CODE) {
			appendFindingChurnsBlock(writer, trigger, findingChurnList.getFindingsInChangedCode(), baseUrl);
		} else if (commitAlerts != null && trigger == EFindingsNotificationTrigger.COMMIT_ALERTS) {
			appendCommitAlertsBlock(writer, trigger, commitAlerts.getCommitAlerts());
		}
	}

	/**
	 * We sort the findings for printing them in the content of the notification mail. The findings are ordered
	 * alphabetically, their file names, blacklisted findings are printed after the not blacklisted findings.
	 */
	@VisibleForTesting
	List<TrackedFinding> sortFindings(Collection<TrackedFinding> findings) {
		// The sort key is the finding's blacklist type, or null when the finding has no blacklist
		// info.
		Function<TrackedFinding, EFindingBlacklistType> byBlacklistType = finding ->
				Optional.ofNullable(blacklistedFindings.get(finding.getId()))
						.map(FindingBlacklistInfo::getType).orElse(null);
		// Nulls sort first, so findings without blacklist info precede blacklisted ones; among
		// blacklisted findings, the reversed natural order puts constants declared later in the
		// enum first.
		Comparator<EFindingBlacklistType> noBlacklistFirst = Comparator.nullsFirst(
				Comparator.<EFindingBlacklistType>naturalOrder().reversed());

		// Ties on the blacklist key are broken by comparing location strings, e.g. 'a/B.java:3'
		// and 'a/A.java:9' come out A before B.
		Comparator<TrackedFinding> comparator = Comparator.comparing(byBlacklistType, noBlacklistFirst)
				.thenComparing(DetachedFinding::getLocationString);

		// Stream.toList gives an unmodifiable list; the input collection is not reordered.
		return findings.stream().sorted(comparator).toList();
	}

	/**
	 * Adds all (due to a specific notification trigger) added findings
	 */
	private void appendFindingChurnsBlock(HTMLWriter writer, EFindingsNotificationTrigger activatedTrigger,
										  UnmodifiableCollection<TrackedFinding> findings, String baseUrl) {
		// An empty collection writes neither the heading nor the list.
		if (findings.isEmpty()) {
			return;
		}
		writer.addClosedTextElement(EHTMLElement.P, "All " + activatedTrigger.getShortDescription() + ": ");

		writer.openElement(EHTMLElement.UL);

		// Every finding link in this block points to the notification's primary project id and
		// commit.
		MelnevoCommitLinkProvider linkProvider =
				new MelnevoCommitLinkProvider(baseUrl, notificationContext.getPrimaryPublicId(),
						notificationContext.getCommit());

		int count = 0;
		for (TrackedFinding trackedFinding : sortFindings(findings)) {
			writer.openElement(EHTMLElement.LI);
			appendBlackListTag(writer, trackedFinding);
			appendTrackedFinding(writer, trackedFinding, linkProvider);

			writer.closeElement(EHTMLElement.LI);
			count++;
			// Once ten items are written, a '...' item linking to the base class's revisionLink is
			// added and the loop stops, so at most ten findings are listed.
			if (count >= MAX_ITEMS_PER_ACTIVATED_TRIGGER) {
				writer.openElement(EHTMLElement.LI);
				appendLink(writer, revisionLink, "...");
				writer.closeElement(EHTMLElement.LI);
				break;
			}
		}
		writer.closeElement(EHTMLElement.UL);
	}

	/**
	 * Same shape as the findings block, except that alerts are plain text messages, unsorted, and
	 * kept in list order, with the same cap of ten plus a '...' link.
	 */
	private void appendCommitAlertsBlock(HTMLWriter writer, EFindingsNotificationTrigger activatedTrigger,
										 UnmodifiableList<CommitAlert> alerts) {

		if (alerts.isEmpty()) {
			return;
		}
		writer.addClosedTextElement(EHTMLElement.P, "All " + activatedTrigger.getShortDescription() + ": ");

		writer.openElement(EHTMLElement.UL);

		int count = 0;
		for (CommitAlert alert : alerts) {

			writer.openElement(EHTMLElement.LI);
			writer.addText(alert.getMessage());

			writer.closeElement(EHTMLElement.LI);
			count++;
			if (count >= MAX_ITEMS_PER_ACTIVATED_TRIGGER) {
				writer.openElement(EHTMLElement.LI);
				appendLink(writer, revisionLink, "...");
				writer.closeElement(EHTMLElement.LI);
				break;
			}
		}
		writer.closeElement(EHTMLElement.UL);
	}

	private void appendBlackListTag(HTMLWriter writer, TrackedFinding trackedFinding) {
		FindingBlacklistInfo blacklistedFindingInfo = blacklistedFindings.get(trackedFinding.getId());
		// Only blacklisted findings get a bold bracketed prefix with the blacklist type's readable
		// name before the link.
		if (blacklistedFindingInfo != null) {
			writer.addClosedTextElement(EHTMLElement.B, "[" + blacklistedFindingInfo.getType().getReadableName() +
					"] ");
		}
	}

	/**
	 * Appends a single {@link TrackedFinding} with a link to it
	 */
	private static void appendTrackedFinding(HTMLWriter writer, TrackedFinding trackedFinding,
											 MelnevoCommitLinkProvider linkProvider) {
		// The finding message becomes the link text and the location follows as plain text, giving
		// 'message: location'.
		String link = linkProvider.createFindingsDetailLink(trackedFinding.getId());
		appendLink(writer, link, trackedFinding.getMessage());
		writer.addText(": " + trackedFinding.getLocationString());
	}

	/**
	 * Determines which triggers are activated by using the commit alerts and the getters of
	 * {@link #findingChurnList}.
	 */
	private EnumSet<EFindingsNotificationTrigger> determineActivatedNotificationTriggers() {
		// Starts empty; an empty result means buildMailContent writes no condition list and no
		// blocks.
		EnumSet<EFindingsNotificationTrigger> activatedTriggers = EnumSet.noneOf(EFindingsNotificationTrigger.class);
		if (commitAlerts != null && commitAlerts.getAlertCount() > 0) {
			activatedTriggers.add(EFindingsNotificationTrigger.COMMIT_ALERTS);
		}

		if (findingChurnList != null) {

			// ADDED_FINDINGS requires a non-null, non-empty added collection.
			if (findingChurnList.getAddedFindings() != null && !findingChurnList.getAddedFindings().isEmpty()) {
				activatedTriggers.add(EFindingsNotificationTrigger.ADDED_FINDINGS);
			}

			if (findingChurnList.getAddedFindings() != null && !findingChurnList.getFindingsInChangedCode().isEmpty()) {
				activatedTriggers.add(EFindingsNotificationTrigger.FINDINGS_IN_CHANGED_CODE);
			}
		}

		return activatedTriggers;
	}

	/**
	 * Returns the same set that buildMailContent iterates, not a copy.
	 */
	public EnumSet<EFindingsNotificationTrigger> getActivatedTriggers() {
		return activatedTriggers;
	}

	/**
	 * Null when the churn list index has no entry for the commit.
	 */
	public @Nullable FindingChurnList getFindingChurnList() {
		return findingChurnList;
	}

}
