package org.solmerio.engine.index.resource;

import java.io.Serializable;
import java.util.Optional;

import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index for storing the content of forwarded report resources */
@Index(name = ReportContentIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ReportContentIndex
		extends SerializationBasedValueIndexBase<ReportContentIndex.ReportContent>
		implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "report-content";

	/** Constructor */
	public ReportContentIndex(IStore store) {
		// The index is compressed and branched as declared in the annotation, and values are
		// stored by serialization.
		super(store);
	}

	/** The stored content of a single report. */
	public static class ReportContent implements Serializable {

		/** Version used for serialization. */
		private static final long serialVersionUID = 1L;

		/** The format of the report. */
		private final EReportFormat format;

		/** The timestamp of the report. */
		private final long timestamp;

		/** The content of the report. */
		private final String content;

		/** The partition of the report, may be null. */
		private final String partition;

		/** Constructor. */
		public ReportContent(EReportFormat format, long timestamp,
				String content, String partition) {
			this.format = format;
			this.timestamp = timestamp;
			this.content = content;
			this.partition = partition;
		}

		/** Returns the content of the report. */
		public String getContent() {
			return content;
		}

		/** Returns the format of the report. */
		public EReportFormat getFormat() {
			return format;
		}

		/** Returns the timestamp of the report. */
		public long getTimestamp() {
			return timestamp;
		}

		/** Returns the partition of the report, if any. */
		public Optional<String> getPartition() {
			// A null partition is mapped to an empty Optional, so callers never receive null here.
			return Optional.ofNullable(partition);
		}
	}

}
