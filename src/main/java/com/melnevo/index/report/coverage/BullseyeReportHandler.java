package com.melnevo.index.report.coverage;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses Coverage.SaveResults() XML files from Bullseye C/C++ coverage reports to provide fast access to probes inside
 * given shallow entities.
 * 
 */
public class BullseyeReportHandler extends DefaultHandler {

	/** Probe kinds from Bullseye Coverage command line reference */
	public enum EProbeKind {

		/** "a function was called" */
		FUNCTION,

		/** "a logical-operator expression was true at least once and false at least once" */
		DECISION

	}

	/** Probe event kinds from Bullseye Coverage command line reference */
	public enum EProbeEvent {

		/** No event detected. For any given function or decision, the count is zero so no event has occurred. */
		NONE,

		/** "a logical-operator expression is true at least once" */
		TRUE,

		/**
		 * "a false value occurs at least once, but only in a decision"
		 */
		FALSE,

		/**
		 * "all possibilities have occurred. For a function, the count is nonzero. For a decision, the True and False
		 * events have both occurred."
		 */
		FULL

	}

	/**
	 * Data structure containing all necessary information to determine line coverage of structural elements.
	 */
	public static class Probe {

		/** Line number of a probe */
		private final int line;

		/** Function or decision report */
		private final EProbeKind probeKind;

		/** "Event that leads to the created line coverage" */
		private final EProbeEvent probeEvent;

		/**
		 * @param line
		 *            Line number of a probe
		 * @param probeKind
		 *            Probe type
		 * @param probeEvent
		 *            Probe event
		 */
		public Probe(int line, EProbeKind probeKind, EProbeEvent probeEvent) {
			this.line = line;
			this.probeKind = probeKind;
			this.probeEvent = probeEvent;
		}

		/**
		 * Returns the line.
		 */
		public int getLine() {
			return line;
		}

		/**
		 * Returns the probeKind.
		 */
		public EProbeKind getProbeKind() {
			return probeKind;
		}

		/**
		 * Returns the probeEvent.
		 */
		public EProbeEvent getProbeEvent() {
			return probeEvent;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return "Probe [line=" + line + ", probeType=" + probeKind + ", probeEvent=" + probeEvent + "]";
		}

	}

	/** Logger */
	private final ILogger logger;

	/** Current folder path */
	private String currentFolder = "";

	/** The currently parsed source file name */
	private String currentSourceFile = null;

	/** Stores all found probes */
	private final TwoDimHashMap<String, Integer, Probe> probes = new TwoDimHashMap<>();

	/**
	 * @param logger
	 *            Logger
	 */
	public BullseyeReportHandler(ILogger logger) {
		this.logger = logger;
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		switch (qName) {
		case "src":
			// The file name is made relative to the folders currently open, so the same name in
			// different folders maps to different keys.
			currentSourceFile = attributes.getValue("name");
			if (!StringUtils.isEmpty(currentFolder)) {
				// Bullseye browses through all folders separately without merging them at all
				// Folder structure in Bullseye original: [src_folder, ..]
				//                                                  [folder_cpp, .., cpp]
				// Folder structure at this point:        [folder_cpp, .., src_folder, .., cpp]
				currentSourceFile = currentFolder + "/" + currentSourceFile;
			}
			break;
		case "probe":
			handleProbe(attributes);
			break;
		case "folder":
			String folder = attributes.getValue("name");

			// We use double periods(..) in relative paths to tell Bullseye to use absolute paths and not to use
			// relative directories.
			// We ignore those periods and use the last folder till relative paths are being figured out.
			if (!"..".equals(folder)) {
				// Each non-".." folder appends a segment with a leading slash, so currentFolder
				// starts with "/" once any folder is open, e.g. "/src/lib".
				currentFolder += "/" + folder;
			}

			break;
		default:
			break;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) {
		// As src_folder and file entries are not in same folder, we must exit the
		//
		// <folder name=".." />
		//
		// same way as it was entered.
		// Folder structure in Bullseye original: [src_folder, file, ..]
		// Folder structure at this point:              [folder_cpp, .., file, .., cpp]

		if (qName.equals("folder")) {
			// Every closing folder removes one segment, including folders named ".." that added
			// none, so a ".." close strips a real segment and the path unwinds to match the
			// report's nesting.
			currentFolder = StringUtils.removeLastPart(currentFolder, '/');
		}
	}

	/**
	 * Stores the line, probe kind and probe event information from the given attributes.
	 * 
	 * @param attributes
	 */
	private void handleProbe(Attributes attributes) {
		try {
			// A missing line attribute also throws NumberFormatException and is logged the same
			// way as a malformed number.
			int line = Integer.parseInt(attributes.getValue("line"));

			EProbeKind probeKind = EnumUtils.valueOfIgnoreCase(EProbeKind.class, attributes.getValue("kind"));

			if (probeKind == null) {
				// if we don't know the probe-kind we currently do not know
				// how to handle it, so simply skipping it is OK.
				return;
			}

			// An unknown or missing event yields a null event; callers switching on the event must
			// cope with null.
			EProbeEvent probeEvent = EnumUtils.valueOfIgnoreCase(EProbeEvent.class, attributes.getValue("event"));

			Probe probe = new Probe(line, probeKind, probeEvent);

			// A later probe on the same file and line replaces the earlier one, so only one probe
			// per line is kept.
			probes.putValue(currentSourceFile, line, probe);
		} catch (NumberFormatException e) {
			logger.error("Ignoring probe with invalid line number: " + attributes.getValue("line"));
		}
	}

	/** Returns the set of all parsed file names */
	public Set<String> getFiles() {
		return probes.getFirstKeys();
	}

	/**
	 * Returns the first found probe inside the given entity traversing line by line with the help of ShallowParser
	 * token positions (which can also span multiple lines). Returns null if no probe was found for the provided entity
	 * in the report.
	 * <p>
	 * <b>Caution</b> the found probe might not be inside the requested entity, but the underlying token positions from
	 * the ShallowParser can span multiple lines. So every probe inside those lines is also returned.
	 */
	public Probe getProbe(String file, ShallowEntity entity) {
		if (!entity.hasValidStartToken()) {
			logger.error("Entity " + entity.getName() + " does not have valid start token. (" + file + ")");
			return null;
		}

		int startLine = entity.getStartLine();
		// With no own start tokens only the start line plus nothing else is searched.
		int endLine = startLine;

		IToken lastTokenInEntity = CollectionUtils.getLast(entity.ownStartTokens());

		if (lastTokenInEntity != null) {
			// we add one because the last line test is finished after the for loop
			endLine = Math.max(startLine, lastTokenInEntity.getLineNumber() + 1);
		}

		// Returns the lowest-numbered probe in the range, so a probe of a nested entity on those
		// lines may be returned instead of the entity's own.
		for (int lineNumber = entity.getStartLine(); lineNumber <= endLine; ++lineNumber) {
			Probe probe = probes.getValue(file, lineNumber);

			if (probe != null) {
				return probe;
			}
		}

		return null;
	}

}
