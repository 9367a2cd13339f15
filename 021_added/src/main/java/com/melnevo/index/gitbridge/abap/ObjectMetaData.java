package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.EObjectMetaDataFields;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The meta data of the ABAP objects of an export (object_meta_data.xml): who changed each object when, in which
 * transport request, and whether it is RFC-enabled. Builds the {@link CommitCluster}s in which the changed objects
 * are committed.
 */
public class ObjectMetaData {

	/** The changes by element. */
	private final Map<UniqueAbapElementName, Change> changes = new LinkedHashMap<>();

	/** Whether the element is an RFC-enabled function, by element. */
	private final Map<UniqueAbapElementName, Boolean> rfcEnablement = new HashMap<>();

	/** Name of the user under which changes without user are committed. */
	private final String genericUserName;

	/** The end of the exported period (may be null). */
	private final Instant toTime;

	/** The time of the last commit in the repository; changes are committed after it. */
	private final Instant lastCommitTime;

	/** The maximum time between changes that are committed together. */
	private final Duration maxCommitGap;

	/** Reads the meta data from the XML. */
	public ObjectMetaData(String objectMetaDataXml, String genericUserName, Instant toTime, Instant lastCommitTime,
			ZoneOffset timeZone, int maxCommitGapSeconds) throws GitBridgeException {
		this.genericUserName = genericUserName;
		this.toTime = toTime;
		this.lastCommitTime = lastCommitTime;
		this.maxCommitGap = Duration.ofSeconds(maxCommitGapSeconds);
		new Reader(objectMetaDataXml, timeZone).readRecords();
	}

	/** Returns whether the element is an RFC-enabled function module. */
	public boolean isRfcEnabled(UniqueAbapElementName element) throws GitBridgeException {
		Boolean enabled = rfcEnablement.get(element);
		if (enabled == null) {
			throw new GitBridgeException("No meta data for " + element);
		}
		return enabled;
	}

	/**
	 * Groups the changed elements into commits: the changes of one user with the same commit message are committed
	 * together while they are at most the maximum commit gap apart. A commit is dated at its latest change.
	 */
	public SortedSet<CommitCluster> buildCommitClusters() {
		Map<CommitCluster.CommitInfo, List<Map.Entry<UniqueAbapElementName, Change>>> changesByInfo = new LinkedHashMap<>();
		for (Map.Entry<UniqueAbapElementName, Change> change : changes.entrySet()) {
			changesByInfo.computeIfAbsent(change.getValue().info, info -> new ArrayList<>()).add(change);
		}

		SortedSet<CommitCluster> clusters = new TreeSet<>();
		for (Map.Entry<CommitCluster.CommitInfo, List<Map.Entry<UniqueAbapElementName, Change>>> infoChanges : changesByInfo
				.entrySet()) {
			List<Map.Entry<UniqueAbapElementName, Change>> sorted = new ArrayList<>(infoChanges.getValue());
			sorted.sort(Comparator.comparing(entry -> entry.getValue().time));
			List<UniqueAbapElementName> elements = new ArrayList<>();
			Instant previous = null;
			for (Map.Entry<UniqueAbapElementName, Change> change : sorted) {
				Instant time = change.getValue().time;
				if (previous != null && Duration.between(previous, time).compareTo(maxCommitGap) > 0) {
					clusters.add(new CommitCluster(infoChanges.getKey(), previous, elements));
					elements = new ArrayList<>();
				}
				elements.add(change.getKey());
				previous = time;
			}
			if (!elements.isEmpty()) {
				clusters.add(new CommitCluster(infoChanges.getKey(), previous, elements));
			}
		}
		return clusters;
	}

	/**
	 * Returns the commit time for a change at the given time: never before the last commit of the repository and not
	 * after the end of the exported period.
	 */
	private Instant determineCommitTime(Instant changeTime) {
		Instant time = changeTime;
		if (time == null) {
			time = toTime;
		}
		if (toTime != null && time != null && time.isAfter(toTime)) {
			time = toTime;
		}
		if (time == null || !time.isAfter(lastCommitTime)) {
			time = lastCommitTime.plusSeconds(1);
		}
		return time;
	}

	/** Returns the element of the record. */
	private static UniqueAbapElementName determineElement(String objectName, String objectType, String ddicType,
			String path) {
		if (!StringUtils.isEmpty(path) && path.endsWith(AbapUtils.ABAP_SOURCE_FILE_SUFFIX)) {
			return AbapUtils.createElementNameFromPath(path);
		}
		EAbapObjectType type = EnumUtils.valueOf(EAbapObjectType.class, objectType);
		if (type == null) {
			type = EnumUtils.valueOf(EAbapObjectType.class, ddicType);
		}
		if (type == null || StringUtils.isEmpty(objectName)) {
			return null;
		}
		return new UniqueAbapElementName(objectName, type);
	}

	/** A change of an element. */
	private static class Change {

		/** Author and commit message. */
		private final CommitCluster.CommitInfo info;

		/** The commit time. */
		private final Instant time;

		/** Constructor. */
		private Change(CommitCluster.CommitInfo info, Instant time) {
			this.info = info;
			this.time = time;
		}
	}

	/** Reads the records of object_meta_data.xml. */
	private class Reader extends AbapExportXmlTableReaderBase<EObjectMetaDataFields> {

		/** The time zone of the dates. */
		private final ZoneOffset timeZone;

		/** Constructor. */
		private Reader(String content, ZoneOffset timeZone) {
			super(content, EObjectMetaDataFields.class);
			this.timeZone = timeZone;
		}

		/** {@inheritDoc} */
		@Override
		protected EObjectMetaDataFields getRecordElement() {
			return EObjectMetaDataFields.item;
		}

		/** {@inheritDoc} */
		@Override
		protected void processRecord() throws GitBridgeException {
			UniqueAbapElementName element = determineElement(getChildText(EObjectMetaDataFields.OBJNAME),
					getChildText(EObjectMetaDataFields.OBJTYPE), getChildText(EObjectMetaDataFields.DDIC_OBJTYPE),
					getChildText(EObjectMetaDataFields.PATH));
			if (element == null) {
				return;
			}
			rfcEnablement.put(element, readBoolean(EObjectMetaDataFields.IS_RFC_FUNCTION, false));

			String user = StringUtils.defaultIfNullOrEmpty(getChildText(EObjectMetaDataFields.UNAM), genericUserName);
			Instant changeTime = readDateAndTime(EObjectMetaDataFields.UDAT, EObjectMetaDataFields.UTIME, timeZone);
			changes.put(element, new Change(new CommitCluster.CommitInfo(user, buildCommitMessage()),
					determineCommitTime(changeTime)));
		}

		/** Returns the commit message from the transport request of the record. */
		private String buildCommitMessage() {
			String requestId = getChildText(EObjectMetaDataFields.TR_ID);
			String requestText = getChildText(EObjectMetaDataFields.TR_TEXT);
			if (!StringUtils.isEmpty(requestText) && !StringUtils.isEmpty(requestId)) {
				return requestText + " (" + requestId + ")";
			}
			if (!StringUtils.isEmpty(requestText)) {
				return requestText;
			}
			if (!StringUtils.isEmpty(requestId)) {
				return "Transport request " + requestId;
			}
			return "ABAP changes";
		}
	}
}
