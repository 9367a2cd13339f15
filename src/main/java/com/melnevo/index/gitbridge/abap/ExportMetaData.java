/*
 * Collects the metadata of one ABAP export zip. If the zip holds export_meta_data.xml, the inner
 * reader parses its item record and writes the outer fields directly. Otherwise the export counts
 * as full, and the time and system id come from the zip's file name.
 */
package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.io.File;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.zip.ZipFile;

public class ExportMetaData {
	/** Unique ID of the SAP system */
	private Optional<String> sapSystemId;
	/**
	 * Stays the local offset of the importing machine unless a parsed record supplies a TIMEZONE
	 * value.
	 */
	private ZoneOffset timeZone = ZonedDateTime.now().getOffset();
	private boolean isFullExport = false;
	private Instant toTime = null;
	private Instant exportFinishedTime = null;

	public ExportMetaData(ZipFile zipFile, File file) throws GitBridgeException {
		if (zipFile.getEntry(AbapGitImporterUtils.EXPORT_META_DATA_XML_FILE) != null) {
			new ExportMetaDataReader(zipFile).readRecords();
		} else {
			// export without export meta data is always a full export
			isFullExport = true;
			// Null when the file name carries no valid timestamp, which leaves both times null.
			toTime = AbapGitImporterUtils.getZipFileDate(file);
			exportFinishedTime = toTime;
			sapSystemId = AbapGitImporterUtils.getZipFileSystemId(file);
		}
	}

	public Optional<String> getSapSystemId() {
		return sapSystemId;
	}

	public ZoneOffset getTimeZone() {
		return timeZone;
	}

	public boolean isFullExport() {
		return isFullExport;
	}

	public Instant getToTime() {
		return toTime;
	}

	public Instant getExportFinishedTime() {
		return exportFinishedTime;
	}

	private class ExportMetaDataReader extends AbapExportXmlTableReaderBase<EExportMetaData> {

		public ExportMetaDataReader(ZipFile zipFile) throws GitBridgeException {
			super(AbapGitImporterUtils.readContent(zipFile, AbapGitImporterUtils.EXPORT_META_DATA_XML_FILE),
					EExportMetaData.class);
		}

		@Override
		protected EExportMetaData getRecordElement() {
			return EExportMetaData.item;
		}

		@Override
		protected void processRecord() throws GitBridgeException {
			// A non-null toTime shows that an earlier item record was already processed, so a
			// second item aborts reading with an exception.
			if (toTime != null) {
				throw new GitBridgeException(
						"Multiple entries found in 'export_meta_data.xml' only first entry is used.");
			}

			sapSystemId = Optional.ofNullable(getChildText(EExportMetaData.SYSID));
			// Must run before the two date reads below, since both convert the local SAP date and
			// time with this offset.
			timeZone = AbapGitImporterUtils.buildTimeZone(getChildText(EExportMetaData.TIMEZONE));
			isFullExport = readBoolean(EExportMetaData.IS_FULL_EXPORT, true);
			toTime = readDateAndTime(EExportMetaData.TO_DATE, EExportMetaData.TO_TIME, timeZone);
			exportFinishedTime = readDateAndTime(EExportMetaData.FINISHED_DATE, EExportMetaData.FINISHED_TIME,
					timeZone);
		}
	}

}
