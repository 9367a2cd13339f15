package com.melnevo.service.audit.benchmark;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/** Description of a benchmark system. */
public class SystemDescription implements Comparable<SystemDescription> {

	/** System file. */
	private final File file;

	/** Name. */
	private final String name;

	/** Company. */
	private final String company;

	/** System language. */
	private final ELanguage language;

	/** System version . */
	private final String version;

	/** Date. */
	private final Date date;

	/** The domain to which the system belongs. */
	private final String domain;

	/** The tags. */
	private final Map<String, String> tags = new HashMap<>();

	/** The CQR parameter lines. */
	private final List<String> cqrParameters = new ArrayList<>();

	/** Constructor. */
	SystemDescription(File file, String name, String company, ELanguage language, String version, Date date,
					  String domain) {
		this.file = file;
		this.name = name;
		this.company = company;
		this.language = language;
		this.version = version;
		this.date = date;
		this.domain = domain;
	}

	/** Add a tag. */
	void addTag(String name, String value) {
		// A tag name that appears again replaces the earlier value, so each name keeps only its
		// last value.
		this.tags.put(name, value);
	}

	/** Add CQR line. */
	void addCqrLine(String line) {
		// Lines are kept in the order they are added, and duplicates are kept.
		cqrParameters.add(line);
	}

	/** Returns the file. */
	public File getFile() {
		return file;
	}

	/** Returns the name */
	public String getName() {
		return name;
	}

	/** Returns the company */
	public String getCompany() {
		return company;
	}

	/** Returns the language */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the version */
	public String getVersion() {
		return version;
	}

	/** Returns the date */
	public Date getDate() {
		return date;
	}

	/** Returns the tags */
	public UnmodifiableMap<String, String> getTags() {
		// Callers get a read-only view, so tags can only be added through addTag.
		return CollectionUtils.asUnmodifiable(tags);
	}

	/** Return the CQR parameters */
	public UnmodifiableList<String> getCqrParameters() {
		return CollectionUtils.asUnmodifiable(cqrParameters);
	}

	/** Compare on company and name. */
	@Override
	public int compareTo(SystemDescription o) {
		// Company and name must not be null here, or the comparison throws a NullPointerException.
		int companyCompare = company.compareTo(o.company);
		if (companyCompare != 0) {
			return companyCompare;
		}
		// Two systems with the same company and name compare as equal even when version, date or
		// language differ.
		return name.compareTo(o.name);
	}

	/** Returns the domain */
	public String getDomain() {
		return domain;
	}
}
