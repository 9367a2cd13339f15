package com.melnevo.index.findings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.ConQATXMLReader;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;

/**
 * Base class for all report readers for findings in the CheckStyle format. Takes care of parsing reports of the
 * standardized XML format into an internal representation.
 */
public abstract class CheckStyleReportReaderBase extends FindingReportAnalyzerBase {

	private final ILogger logger;

	protected CheckStyleReportReaderBase(PathLookupIndex pathLookupIndex, ILogger logger) {
		super(pathLookupIndex);
		this.logger = logger;
	}

	protected abstract String getGroup(String message);

	protected abstract String getCategory();

	protected abstract String getMessageForFinding(String message);

	/**
	 * Read a CheckStyle report in XML format.
	 *
	 * @param content the XML content to parse
	 * @return the parsed findings.
	 */
	public ListMap<String, IndexFinding> parseReport(String content) throws SolmeRioException {
		return new CheckstyleReportReader(content).load();
	}

	/**
	 * Parser for the standardized CheckStyle XML report format.
	 */
	private final class CheckstyleReportReader
			extends ConQATXMLReader<ECheckstyleReportElements, ECheckstyleReportAttributes, SolmeRioException> {

		/** List of parsed findings. Will be filled as side effect of {@link #load()} */
		private final ListMap<String, IndexFinding> findings = new ListMap<>();

		/** Constructor. */
		public CheckstyleReportReader(String content) {
			super(content, ECheckstyleReportAttributes.class);
		}

		/** Load the report. */
		public ListMap<String, IndexFinding> load() throws SolmeRioException {
			parseAndWrapExceptions();
			processChildElements(new FileInstanceProcessor());

			return findings;
		}

		/** Processor wrapping a file instance in the report. */
		private final class FileInstanceProcessor
				implements IXMLElementProcessor<ECheckstyleReportElements, SolmeRioException> {

			/** {@inheritDoc} */
			@Override
			public ECheckstyleReportElements getTargetElement() {
				return ECheckstyleReportElements.file;
			}

			/** {@inheritDoc} */
			@Override
			public void process() throws SolmeRioException {
				String fileName = getStringAttribute(ECheckstyleReportAttributes.name);
				processChildElements(new ErrorInstanceProcessor(fileName));
			}
		}

		/** Processor wrapping an error in the report. */
		private final class ErrorInstanceProcessor
				implements IXMLElementProcessor<ECheckstyleReportElements, SolmeRioException> {

			/** Parent file used for path resolution. */
			private final String fileName;

			/** Constructor. */
			public ErrorInstanceProcessor(String fileName) {
				this.fileName = fileName;
			}

			/** {@inheritDoc} */
			@Override
			public ECheckstyleReportElements getTargetElement() {
				return ECheckstyleReportElements.error;
			}

			/** {@inheritDoc} */
			@Override
			public void process() throws StorageException {
				String message = getStringAttribute(ECheckstyleReportAttributes.message);
				int line = getIntAttribute(ECheckstyleReportAttributes.line);

				Path workingDir = FileSystemUtils.getWorkspaceDir().toPath();
				Path reportPath = Paths.get(fileName);
				if (reportPath.startsWith(workingDir)) {
					reportPath = workingDir.relativize(reportPath);
				}

				Optional<String> uniformPath = pathLookupIndex.lookupBestMatchForPath(reportPath.toString());

				if (!uniformPath.isPresent()) {
					return;
				}

				IndexFinding finding = new IndexFinding(getGroup(message), getCategory(),
						getMessageForFinding(message),
						new TextRegionLocation(uniformPath.get(), uniformPath.get(), -1, -1, line, line));

				findings.add(uniformPath.get(), finding);
			}
		}

		/** {@inheritDoc} */
		@Override
		protected String getLocation() {
			return "report";
		}
	}
}
