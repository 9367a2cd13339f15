package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import eu.galriro.solmerio.engine.testgap.melnevo.abap.AbapTableDumpXmlHandler;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Base class for readers of the XML files in which the ABAP exporter dumps SAP tables: each record is an element
 * named {@link #getRecordElement()} (usually "item") whose child elements, named like the constants of the field enum,
 * hold the values. {@link #readRecords()} calls {@link #processRecord()} for each record in document order; during
 * that call the values of the record are available through {@link #getChildText(Enum)} and the typed read methods.
 *
 * @param <E>
 *            the enum of the record element and the fields
 */
public abstract class AbapExportXmlTableReaderBase<E extends Enum<E>> {

	/** SAP's representation of boolean true. */
	private static final String ABAP_TRUE = "X";

	/** Format of dates in the dumps (ISO, as in SAP's asXML) . */
	private static final DateTimeFormatter ISO_DATE = DateTimeFormatter.ISO_LOCAL_DATE;

	/** Format of dates in SAP's internal representation. */
	private static final DateTimeFormatter SAP_DATE = DateTimeFormatter.BASIC_ISO_DATE;

	/** Format of times in SAP's internal representation. */
	private static final DateTimeFormatter SAP_TIME = DateTimeFormatter.ofPattern("HHmmss");

	/** The XML content. */
	private final String content;

	/** The enum of the fields. */
	private final Class<E> fieldEnum;

	/** The record currently processed. */
	private Map<E, String> currentRecord;

	/** Constructor. */
	protected AbapExportXmlTableReaderBase(String content, Class<E> fieldEnum) {
		this.content = content;
		this.fieldEnum = fieldEnum;
	}

	/** Returns the constant naming the record element. */
	protected abstract E getRecordElement();

	/** Processes the current record. */
	protected abstract void processRecord() throws GitBridgeException;

	/** Parses the XML and processes all records. */
	protected void readRecords() throws GitBridgeException {
		AbapTableDumpXmlHandler<E> handler = new AbapTableDumpXmlHandler<>(fieldEnum, getRecordElement().name());
		try {
			XMLUtils.parseSAX(content, handler);
		} catch (SAXException | IOException e) {
			throw new GitBridgeException("Cannot parse XML table of " + fieldEnum.getSimpleName(), e);
		}
		List<Map<E, String>> records = handler.getRecords();
		for (Map<E, String> record : records) {
			currentRecord = record;
			processRecord();
		}
		currentRecord = null;
	}

	/** Returns the (trimmed) value of the field in the current record, null if the record does not have it. */
	protected String getChildText(E field) {
		String value = currentRecord.get(field);
		if (value == null) {
			return null;
		}
		return value.trim();
	}

	/** Returns whether the current record has the field (possibly empty). */
	protected boolean hasChild(E field) {
		return currentRecord.containsKey(field);
	}

	/**
	 * Returns the element named by the object name field and the object type field of the current record; if the
	 * object type is not a known {@link EAbapObjectType}, the DDIC object type field is tried, else the element has
	 * type {@link EAbapObjectType#UNKNOWN} with the type as given.
	 */
	protected UniqueAbapElementName readElementName(E objectNameField, E objectTypeField, E ddicObjectTypeField) {
		String objectType = getChildText(objectTypeField);
		EAbapObjectType type = EnumUtils.valueOfIgnoreCase(EAbapObjectType.class, objectType);
		if (type == null) {
			type = EnumUtils.valueOfIgnoreCase(EAbapObjectType.class, getChildText(ddicObjectTypeField));
		}
		if (type == null) {
			return new UniqueAbapElementName(getChildText(objectNameField), EAbapObjectType.UNKNOWN, objectType);
		}
		return new UniqueAbapElementName(getChildText(objectNameField), type);
	}

	/**
	 * Returns the boolean value of the field ("X" or "true" is true, other values false); the default value if the
	 * record has no value for it.
	 */
	protected boolean readBoolean(E field, boolean defaultValue) {
		String value = getChildText(field);
		if (value == null) {
			return defaultValue;
		}
		return ABAP_TRUE.equalsIgnoreCase(value) || Boolean.parseBoolean(value);
	}

	/**
	 * Returns the point in time given by the date and time fields in the given time zone, or null if the date is
	 * missing. Dates are read as "yyyy-MM-dd" or "yyyyMMdd", times as "HH:mm:ss" or "HHmmss" (missing time is
	 * midnight).
	 */
	protected Instant readDateAndTime(E dateField, E timeField, ZoneOffset timeZone) throws GitBridgeException {
		String date = getChildText(dateField);
		if (StringUtils.isEmpty(date) || date.matches("0+") || date.matches("0000-00-00")) {
			return null;
		}
		String time = getChildText(timeField);
		try {
			LocalDate localDate = date.contains("-") ? LocalDate.parse(date, ISO_DATE) : LocalDate.parse(date, SAP_DATE);
			LocalTime localTime = LocalTime.MIDNIGHT;
			if (!StringUtils.isEmpty(time)) {
				localTime = time.contains(":") ? LocalTime.parse(time) : LocalTime.parse(time, SAP_TIME);
			}
			return localDate.atTime(localTime).toInstant(timeZone);
		} catch (DateTimeParseException e) {
			throw new GitBridgeException("Invalid date/time '" + date + " " + time + "' in " + dateField + "/"
					+ timeField, e);
		}
	}
}
