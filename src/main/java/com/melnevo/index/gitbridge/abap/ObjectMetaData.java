package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.metadata.abap.AbapFileMetadata;
import com.melnevo.index.metadata.abap.EAbapProgramType;

import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.EObjectMetaDataFields;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class reads an ABAP export's object meta data (also see
 * {@link EObjectMetaDataFields}). It stores the RFC enablement and file
 * metadata of the objects and groups the modifications of objects according
 * to which commit is associated with them.
 */
public class ObjectMetaData extends AbapExportXmlTableReaderBase<EObjectMetaDataFields> {

	/** Class logger. */
	protected static final Logger LOGGER = LogManager.getLogger();

	/** Maps object paths to the metadata of the object. */
	private final Map<String, AbapFileMetadata> objectPathsToMetadata;

	/**
	 * Maps commit info to the modifications belonging to it. Each modification
	 * holds the unique name of the modified element and its update time.
	 */
	private final Map<CommitInfo, List<Modification>> modificationsByCommitInfoMap = new HashMap<>();

	/** Time to be used whenever an object has no proper timestamp. */
	private final Instant defaultModificationTime;

	/** Time of the earliest possible commit. */
	private final Instant earliestCommitTime;

	/** User name to default to. */
	private final String defaultUserName;

	/** Time zone of SAP "client" responsible for these meta data. */
	private final ZoneOffset sapTimeZone;

	/** Number of seconds being the maximal gap between two commits. */
	private final int maxCommitGapSeconds;

	/** Maps elements to their (database side) RFC enablement. */
	private final Map<UniqueAbapElementName, Boolean> rfcEnablementMap = new HashMap<>();

	/**
	 * Constructs a new instance reading object meta data from the provided
	 * content.
	 *
	 * @param content                 The meta data content to read.
	 * @param defaultUserName         Name of user responsible for the commits.
	 *                                If the metadata itself contain a non-null
	 *                                entry for the user, this name is
	 *                                overridden.
	 * @param defaultModificationTime Default modification time that is used in
	 *                                case no modification time is present in
	 *                                the file.
	 * @param earliestCommitTime      Earliest commit time that can be assigned.
	 * @param sapTimeZone             The timezone of the SAP client
	 *                                responsible for these metadata.
	 * @param maxCommitGapSeconds     Number of seconds being the maximal gap
	 *                                between two commits.
	 */
	public ObjectMetaData(String content, String defaultUserName, Instant defaultModificationTime,
			Instant earliestCommitTime, ZoneOffset sapTimeZone, int maxCommitGapSeconds) throws GitBridgeException {
		super(content, EObjectMetaDataFields.class);

		CCSMAssert.isNotNull(defaultModificationTime, "Default modification time must not be null!");
		CCSMAssert.isNotNull(earliestCommitTime, "Time of earliest possible commit must not be null!");

		this.defaultUserName = defaultUserName;
		this.sapTimeZone = sapTimeZone;
		this.defaultModificationTime = defaultModificationTime;
		this.earliestCommitTime = earliestCommitTime;
		this.maxCommitGapSeconds = maxCommitGapSeconds;
		objectPathsToMetadata = new HashMap<>();

		// Records are read last so that every field used by processRecord is already set.
		readRecords();
	}

	/** {@inheritDoc} */
	@Override
	protected EObjectMetaDataFields getRecordElement() {
		return EObjectMetaDataFields.item;
	}

	/** {@inheritDoc} */
	@Override
	protected void processRecord() {
		String abapObjectPath = getChildText(EObjectMetaDataFields.PATH);
		// Records without a path contribute neither a modification nor RFC or file metadata.
		if (StringUtils.isEmpty(abapObjectPath)) {
			/* Ignore ABAP-object without path. */
			return;
		}

		Instant lastUpdateDate = readLastUpdateDate();

		// determine commit (transport id, user id and commit message are
		// optional fields!)
		CommitInfo commitInfo = readCommitInfo();
		UniqueAbapElementName element = readElementName(EObjectMetaDataFields.OBJNAME, EObjectMetaDataFields.OBJTYPE,
				EObjectMetaDataFields.DDIC_OBJTYPE);
		// The modification is recorded before the remaining fields are read, so each record with a
		// path counts toward commits.
		addModification(commitInfo, lastUpdateDate, element);

		boolean isRfcEnabled = readBoolean(EObjectMetaDataFields.IS_RFC_FUNCTION, false);
		boolean isGeneratedCode = readBoolean(EObjectMetaDataFields.GENERATION, false);
		String originSystem = getChildText(EObjectMetaDataFields.ORIGIN_SYSTEM);
		String authorizationGroup = getChildText(EObjectMetaDataFields.AUTH_GROUP);
		EAbapProgramType programType = getProgramType();
		// A later record for the same element or path overwrites the earlier entry, while its
		// modification is still added.
		rfcEnablementMap.put(element, isRfcEnabled);
		objectPathsToMetadata.put(abapObjectPath,
				new AbapFileMetadata(abapObjectPath, readCreationDate(), readLastUpdateDateTime(),
						originSystem, programType, authorizationGroup, isRfcEnabled, isGeneratedCode));
	}

	/**
	 * 
	 * @return the epoch time in milliseconds of the file creation date of the
	 *         ABAP object represented by this file, {@code 0} if no creation
	 *         date is given
	 */
	private long readCreationDate() {
		String creationDate = getChildText(EObjectMetaDataFields.CDAT);
		// The all-zero date is the marker for "no date" and maps to 0.
		if (creationDate == null || "0000-00-00".equals(creationDate)) {
			return 0;
		}

		// The date is expected as yyyy-MM-dd, so "2021-03-15" is cut at 0-4, 5-7 and 8-10 into
		// 2021, 3 and 15. A shorter or non-numeric string throws a runtime exception, not a
		// ParseException.
		LocalDateTime dateTime = LocalDateTime.of(toInt(creationDate, 0, 4), toInt(creationDate, 5, 7),
				toInt(creationDate, 8, 10), 0, 0, 0);
		// The local midnight is converted in the JVM default zone, not in sapTimeZone. For
		// example, 2020-01-01 yields a different epoch value on machines in different zones.
		return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/**
	 * 
	 * @return the epoch time in milliseconds of the last modification date of
	 *         the ABAP object represented by this file, {@code 0} if no last
	 *         modification date is given
	 */
	private long readLastUpdateDateTime() {
		String updateDate = getChildText(EObjectMetaDataFields.UDAT);
		String updateTime = getChildText(EObjectMetaDataFields.UTIME);
		// A date without a time also yields 0, even when the date itself is valid.
		if (updateDate == null || "0000-00-00".equals(updateDate) || updateTime == null) {
			return 0;
		}

		// The time is expected as HH:mm:ss, so "13:45:07" gives 13, 45 and 7.
		LocalDateTime dateTime = LocalDateTime.of(toInt(updateDate, 0, 4), toInt(updateDate, 5, 7),
				toInt(updateDate, 8, 10), toInt(updateTime, 0, 2), toInt(updateTime, 3, 5), toInt(updateTime, 6, 8));
		return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** Parses the given substring of the input as integer. */
	private static int toInt(String input, int from, int to) {
		return Integer.parseInt(input.substring(from, to));
	}

	/** @return the program type, or {@code null} if no program type is set */
	private EAbapProgramType getProgramType() {
		String programTypeValue = getChildText(EObjectMetaDataFields.PROGRAM_TYPE);
		if (StringUtils.isEmpty(programTypeValue)) {
			// A present but empty field is kept apart from a missing field, giving NOT_ASSIGNED
			// instead of null.
			if (hasChild(EObjectMetaDataFields.PROGRAM_TYPE)) { // here: field exists but is empty
				return EAbapProgramType.NOT_ASSIGNED;
			}
			return null;
		}

		// Only the first character is evaluated; any further characters are ignored.
		char typeValue = programTypeValue.charAt(0);

		EAbapProgramType programType = EAbapProgramType.getProgramTypeFromValue(typeValue);
		if (programType == EAbapProgramType.UNKNOWN_TYPE) {
			LOGGER.warn("Unknown program type value: " + typeValue + "\n"
					+ "This could be a new type. Login to the SAP system on SAP GUI, run transaction SE11 -> Open the domain SUBC -> click <Value Range> to get all program type details and update EProgramType.java");
		}
		return programType;
	}

	/** Reads the date and time of the last update of the current record. */
	private Instant readLastUpdateDate() {
		Instant lastUpdateDate = null;
		try {
			// This time is read in the SAP client's zone and feeds commit clustering. The metadata
			// timestamps below use the JVM default zone instead, so the two values can differ for
			// the same record.
			lastUpdateDate = AbapUtils.buildUpdateDate(getChildText(EObjectMetaDataFields.UDAT),
					getChildText(EObjectMetaDataFields.UTIME), TimeZone.getTimeZone(sapTimeZone)).toInstant();
		} catch (ParseException e) {
			LOGGER.warn("Unable to parse update date from meta data", e);
		}
		// Times before the epoch count as invalid, the same as a missing or unparsable date.
		if (lastUpdateDate == null || lastUpdateDate.toEpochMilli() < 0) {
			/*
			 * Fall back to the default modification time if no valid update
			 * date is given.
			 */
			lastUpdateDate = defaultModificationTime;
		}
		// An update time is never earlier than earliestCommitTime. This also applies to the
		// default time, so both fallbacks end up at or after the earliest commit.
		if (lastUpdateDate.isBefore(earliestCommitTime)) {
			lastUpdateDate = earliestCommitTime;
		}

		return lastUpdateDate;
	}

	/**
	 * Returns the {@link CommitInfo} for the current record. Uses data in the
	 * meta data or fallbacks if they're not present.
	 */
	private CommitInfo readCommitInfo() {
		String userName = getChildText(EObjectMetaDataFields.UNAM);
		// Only a null user name falls back to the default; an empty string is kept as it stands.
		if (userName == null) {
			userName = defaultUserName;
		}
		String transportTaskId = getChildText(EObjectMetaDataFields.TASK_ID);
		String transportRequestId = getChildText(EObjectMetaDataFields.TR_ID);
		// The CommitInfo variant depends on which transport ids are present. With only a task id,
		// the request id passed along is empty or null.
		if (StringUtils.isEmpty(transportTaskId) && StringUtils.isEmpty(transportRequestId)) {
			return new CommitInfo(userName);
		}
		if (StringUtils.isEmpty(transportTaskId)) {
			return new CommitInfo(userName, transportRequestId, getChildText(EObjectMetaDataFields.TR_TEXT));
		}
		return new CommitInfo(userName, transportRequestId, transportTaskId,
				getChildText(EObjectMetaDataFields.TR_TEXT));
	}

	/**
	 * Adds a modification of the element at the given update time to the
	 * provided commit info.
	 */
	private void addModification(CommitInfo commitInfo, Instant updateTime, UniqueAbapElementName element) {
		// Records with equal CommitInfo collect into the same list, so CommitInfo equality decides
		// the grouping.
		List<Modification> modificationsForCommitInfo = modificationsByCommitInfoMap.computeIfAbsent(commitInfo,
				k -> new ArrayList<>());
		modificationsForCommitInfo.add(new Modification(updateTime, element));
	}

	/**
	 * Builds the {@link CommitCluster}s for all {@link CommitInfo}s, sorted in
	 * their natural order.
	 */
	public SortedSet<CommitCluster> buildCommitClusters() {
		SortedSet<CommitCluster> result = new TreeSet<>();

		for (CommitInfo commitInfo : modificationsByCommitInfoMap.keySet()) {
			// Clusters are collected in a TreeSet, so any two clusters that compare as equal are
			// merged into one entry.
			result.addAll(buildCommitCluster(commitInfo));
		}
		return result;
	}

	/**
	 * Builds the list of {@link CommitCluster}s for the given
	 * {@link CommitInfo}. The modifications are split into separate clusters
	 * wherever {@link #isSeperateCommit} says so.
	 */
	private List<CommitCluster> buildCommitCluster(CommitInfo commitInfo) {
		List<CommitCluster> result = new ArrayList<>();

		List<Modification> commitInfoModifications = modificationsByCommitInfoMap.get(commitInfo);

		/* Sort the modifications by their update date. */
		commitInfoModifications.sort(Comparator.comparing(Modification::updateDate));

		CommitCluster cluster = null;
		Instant previousUpdateTime = null;
		for (Modification modification : commitInfoModifications) {
			Instant modificationUpdateTime = modification.updateDate();

			if (previousUpdateTime == null) {
				previousUpdateTime = modificationUpdateTime;
			}

			// The first modification always opens a cluster; later ones open a new cluster only
			// when the gap to the previous modification exceeds maxCommitGapSeconds and the commit
			// info has no transport. The gap is measured between neighbours, not from the cluster
			// start, so modifications at 0 s, 50 s and 100 s with a 60 s limit stay in one
			// cluster.
			if (cluster == null || isSeperateCommit(commitInfo, previousUpdateTime, modificationUpdateTime)) {
				cluster = new CommitCluster(commitInfo);
				result.add(cluster);
			}
			cluster.addElement(modification.element(), modificationUpdateTime);
			previousUpdateTime = modificationUpdateTime;
		}

		return result;
	}

	/**
	 * Checks whether the given commit should be treated as separate commit:<br>
	 * Commits with a transport are never split. For all other commits, a gap
	 * of more than {@link #maxCommitGapSeconds} seconds between two
	 * modifications splits them into separate commits.
	 */
	private boolean isSeperateCommit(CommitInfo commitInfo, Instant previousModification, Instant currentModification) {
		// The gap is never negative because the modifications are sorted ascending. Only whole
		// seconds count, so with a limit of 60 a gap of 60.9 s still joins the same cluster.
		long gap = Duration.between(previousModification, currentModification).getSeconds();
		return !commitInfo.hasTransport() && (gap > maxCommitGapSeconds);
	}

	/**
	 * @return {@code true} if the provided element is RFC enabled. Note that
	 *         only function GROUPS (FUGR) are maintained, for all other object
	 *         types {@code false} is returned.
	 * @throws GitBridgeException
	 *             in case no entry can be found for the provided function
	 *             group.
	 */
	public boolean isRfcEnabled(UniqueAbapElementName element) throws GitBridgeException {
		// Only function groups are looked up; every other type returns false without checking the
		// map.
		if (element.getObjectType() != EAbapObjectType.FUGR) {
			return false;
		}
		Boolean rfcEnabled = rfcEnablementMap.get(element);
		if (rfcEnabled == null) {
			throw new GitBridgeException("No RFC enabelment for " + element + " in object meta data found.");
		}
		return rfcEnabled;
	}

	/**
	 * Returns the {@link AbapFileMetadata} for the provided object path.
	 * {@code null} may be returned if there is no metadata available for that
	 * path.
	 */
	public AbapFileMetadata getMetadataForObject(String objectPath) {
		return objectPathsToMetadata.get(objectPath);
	}

	/**
	 * Represents a modification on a certain element with a certain name at a
	 * certain time. It will be used to temporarily store changes for each
	 * {@link CommitInfo} to be able to build the corresponding {@link CommitCluster}.
	 */
	private static record Modification(Instant updateDate, UniqueAbapElementName element) {
	}
}
