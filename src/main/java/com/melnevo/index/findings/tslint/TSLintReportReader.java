package com.melnevo.index.findings.tslint;

import com.melnevo.index.findings.FindingReportAnalyzerBase;

import java.io.IOException;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Reads the TSLint report. */
public class TSLintReportReader extends FindingReportAnalyzerBase {

	/** Collected findings */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** Logger */
	private final ILogger logger;

	/** Constructor */
	public TSLintReportReader(PathLookupIndex pathLookupIndex, ILogger logger) {
		super(pathLookupIndex);
		this.logger = logger;
	}

	/** Parse report */
	public ListMap<String, IndexFinding> parseReport(String report) throws SolmeRioException {
		if (StringUtils.isEmpty(report)) {
			return findings;
		}
		try {
			XMLUtils.parseSAX(report, new TSLintDocumentHandler());
		} catch (SAXException | IOException e) {
			// SAX and I/O failures during parsing are both reported as a SolmeRioException.
			throw new SolmeRioException(e);
		}

		return findings;
	}

	/** Handler for the parts of the TSlint report we pick out. */
	private class TSLintDocumentHandler extends OfflineSaxHandlerBase {

		/**
		 * Name of the most recently opened file element; it stays null until the first one is
		 * seen.
		 */
		private String file;

		/** {@inheritDoc} */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			switch (qName) {
			case "file": {
				file = attributes.getValue("name");
				break;
			}
			case "error": {
				// For example, a source of failure.tslint.no-console gives the rule no-console.
				String rule = StringUtils.stripPrefix(attributes.getValue("source"), "failure.tslint.");
				String message = attributes.getValue("message");
				int line = Integer.parseInt(attributes.getValue("line"));
				try {
					Optional<String> uniformPath = pathLookupIndex.lookupBestMatchForPath(file);
					if (!uniformPath.isPresent()) {
						// Returning skips only this error; SAX parsing continues with the next
						// element.
						return;
					}
					findings.add(uniformPath.get(),
							new IndexFinding(rule, "TSLint", message, new TextRegionLocation(uniformPath.get(),
									uniformPath.get(), -1, -1, line, line)));
				} catch (StorageException e) {
					// A lookup failure is logged and only this error is lost; parsing carries on.
					logger.error("Error resolving " + file + ":" + e.toString(), e);
				}
			}
			}
		}
	}
}
