package com.melnevo.index.upload.cppcheck.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * One error of a Cppcheck XML report. Cppcheck writes the primary location first, followed by the
 * further locations (e.g. of the call stack).
 */
@XStreamAlias("error")
public class CppcheckError {

	/** The check id. */
	@XStreamAsAttribute
	private String id;

	/** The severity. */
	@XStreamAsAttribute
	private String severity;

	/** The short message. */
	@XStreamAsAttribute
	private String msg;

	/** The verbose message. */
	@XStreamAsAttribute
	private String verbose;

	/** The CWE id, if any. */
	@XStreamAsAttribute
	private String cwe;

	/** Whether the error is inconclusive. */
	@XStreamAsAttribute
	private String inconclusive;

	/** The hash of the error, if any. */
	@XStreamAsAttribute
	private String hash;

	/** The locations. */
	@XStreamImplicit(itemFieldName = "location")
	private List<CppcheckLocation> locations;

	/** The symbol elements (ignored content). */
	@XStreamImplicit(itemFieldName = "symbol")
	private List<String> symbols;

	/** Returns the check id. */
	public String getId() {
		return id;
	}

	/** Returns the message: the verbose message if given, the short one otherwise. */
	public String getMessage() {
		if (verbose != null && !verbose.isEmpty()) {
			return verbose;
		}
		return msg;
	}

	/** Returns the primary location or <code>null</code> if the error has none. */
	public CppcheckLocation getPrimaryLocation() {
		if (locations == null || locations.isEmpty()) {
			return null;
		}
		return locations.get(0);
	}

	/** Returns the locations after the primary one. */
	public List<CppcheckLocation> getSecondaryLocations() {
		if (locations == null || locations.size() < 2) {
			return new ArrayList<>();
		}
		return new ArrayList<>(locations.subList(1, locations.size()));
	}
}
