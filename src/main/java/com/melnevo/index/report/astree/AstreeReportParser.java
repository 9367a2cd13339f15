/*
 * Parses an Astree XML report and turns each alarm or error message into a finding on the project
 * file it points to. parseReport runs the SAX handler over the report text and fetches the message
 * manager. collectFindings needs a prior parseReport; it resolves each message through its
 * location and that location's file, builds a line or whole-file location, and records the finding
 * under the file's uniform path.
 */
package com.melnevo.index.report.astree;

import com.melnevo.index.configuration.tools.message.AstreeMessageManager;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

public class AstreeReportParser extends FindingCollectingReportParserBase {

	private AstreeReportHandler handler;

	private AstreeMessageManager manager;

	/**
	 * There is no state to clear here, because each parseReport call replaces the handler with a
	 * new one.
	 */
	@Override
	protected void resetState() {
		/* nothing to do */
	}

	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			handler = new AstreeReportHandler();
			XMLUtils.parseSAX(report, handler);
			// The manager is fetched lazily and kept across reports; a configuration failure while
			// fetching it surfaces as a ReportParserException.
			if (manager == null) {
				manager = AstreeMessageManager.getInstance();
			}
		} catch (IOException e) {
			throw new ReportParserException("Error when parsing report.", e);
		} catch (SAXException e) {
			throw new ReportParserException(e);
		} catch (ProjectConfigurationException e) {
			throw new ReportParserException("Could not initialize message manager: " + e.getMessage(), e);
		}

	}

	@Override
	protected void collectFindings() throws StorageException {
		// Collectors.toMap throws IllegalStateException if two files, or two locations, share an
		// id.
		Map<String, AstreeFile> fileIdToFileMapping = handler.getFiles().stream()
				.collect(Collectors.toMap(file -> file.getId(), file -> file));
		Map<String, AstreeLocation> locationIdToLocationMapping = handler.getLocations().stream()
				.collect(Collectors.toMap(location -> location.getId(), location -> location));

		List<AstreeAlarmMessage> alarmMessages = handler.getAlarmMessages();
		for (AstreeAlarmMessage astreeAlarmMessage : alarmMessages) {
			AstreeLocation location = locationIdToLocationMapping.get(astreeAlarmMessage.getLocationId());
			if (location == null) {
				getLogger().warn("Alarm that does not contain location: " + astreeAlarmMessage + " . Skipping!");
				continue;
			}
			// A location whose file id matches no file entry is logged and skipped as well.
			AstreeFile file = fileIdToFileMapping.get(location.getFileId());
			if (file == null) {
				getLogger().warn("Alarm whose location does not reference a known file: " + astreeAlarmMessage
						+ " . Skipping!");
				continue;
			}
			Optional<String> uniformPath = resolvePath(file.getName());
			// Files that the path resolution cannot map are skipped without a warning.
			if (!uniformPath.isPresent()) {
				continue;
			}
			ElementLocation elementLocation;
			if (location.getoStartLine().isPresent()) {
				Integer startLine = location.getoStartLine().get();
				elementLocation = createLineLocation(uniformPath.get(), startLine,
						location.getoEndLine().orElse(startLine));
			} else {
				elementLocation = new ElementLocation(uniformPath.get(), uniformPath.get());
			}
			// The alarm type is passed both as the finding's first argument and to the manager,
			// which looks up the findings group name from it.
			DetachedFinding finding = createFindingWithLocation(astreeAlarmMessage.getType(),
					manager.getFindingsGroupNameFor(astreeAlarmMessage.getType()), manager.getFindingCategoryName(),
					astreeAlarmMessage.getMessage(), elementLocation);
			addFindingForPath(uniformPath.get(), finding);
		}
	}
}
