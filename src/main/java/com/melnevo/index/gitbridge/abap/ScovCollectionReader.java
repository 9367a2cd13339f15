package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the dates of the SCOV coverage collections from scov_collection.xml: one record per collection with the date
 * and time (in the time zone of the SAP system) at which it was collected.
 */
public class ScovCollectionReader extends AbapExportXmlTableReaderBase<ScovCollectionReader.EScovCollectionFields> {

	/** The time zone of the SAP system. */
	private final ZoneOffset timeZone;

	/** The collection dates. */
	private final List<Instant> collectionDates = new ArrayList<>();

	/** Reads the XML. */
	public ScovCollectionReader(String scovCollectionXml, ZoneOffset timeZone) throws GitBridgeException {
		super(scovCollectionXml, EScovCollectionFields.class);
		this.timeZone = timeZone;
		readRecords();
	}

	/** Returns the dates of the collections. */
	public List<Instant> getCollectionDates() {
		return collectionDates;
	}

	/** {@inheritDoc} */
	@Override
	protected EScovCollectionFields getRecordElement() {
		return EScovCollectionFields.item;
	}

	/** {@inheritDoc} */
	@Override
	protected void processRecord() throws GitBridgeException {
		Instant date = readDateAndTime(EScovCollectionFields.COLLECTION_DATE, EScovCollectionFields.COLLECTION_TIME,
				timeZone);
		if (date != null) {
			collectionDates.add(date);
		}
	}

	/** The fields of scov_collection.xml. */
	public enum EScovCollectionFields {
		/** The record element. */
		item,
		/** The date of the collection. */
		COLLECTION_DATE,
		/** The time of the collection. */
		COLLECTION_TIME
	}
}
