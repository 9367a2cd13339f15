/*
 * Turns a list of tracked findings into a downloadable export. Each constant pairs a media type
 * and a file extension with its own createPayload. CSV writes a header row of fixed columns plus
 * every property key found on any finding, then one row per finding. JSON builds one map per
 * finding with the same keys. MATLAB emits an HTML table that links Simulink-model findings to
 * their detail page and to a matlab: command. CSV and JSON share getAllFindingProperties for the
 * property columns, and CSV uses stringify for the optional flag data.
 */
package com.melnevo.index.findings.calculation;

import com.melnevo.commons.links.MelnevoCommitLinkProvider;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Describes the formats findings can be exported to.
 */
@ExportToTypeScript
public enum EFindingsExportFormat {

	/**
	 * CSV format
	 */
	CSV(MoreMediaTypes.TEXT_CSV_TYPE, "csv") {
		@Override
		public String createPayload(List<ExtendedTrackedFinding> findings,
									   MelnevoCommitLinkProvider linkProvider, CommitDescriptor exportCommit) {
			StringBuilder payload = new StringBuilder();
			// The header row starts with the fixed columns and is then extended with the property
			// keys, which is the same order in which each finding's row is filled below.
			List<Object> rawRow = buildCommonColumns();

			// Collected once over all findings so that every row has the same columns; a finding
			// that lacks a key gets an empty cell from the getOrDefault below.
			List<String> uncommonColumns = getAllFindingProperties(findings);
			rawRow.addAll(uncommonColumns);
			writeCsvRow(payload, rawRow);
			for (ExtendedTrackedFinding finding : findings) {
				// Unflagged findings give null here, and stringify turns that into empty strings
				// for the four flag columns, so the row stays aligned with the header.
				FindingBlacklistInfo blacklistInfo = finding.getBlacklistInfo().orElse(null);
				// The order of these fourteen values must match the fourteen headers from
				// buildCommonColumns. The Resolved cell is true when the finding is no longer
				// alive.
				List<Object> row = new ArrayList<>(Arrays.asList(finding.getId(), finding.getCategoryName(),
						finding.getGroupName(), finding.getTypeId(), finding.getMessage(),
						finding.getLocationString(), finding.getAssessment(), finding.getBirthCommit(),
						stringify(blacklistInfo, bli -> bli.getType().getReadableName()), stringify(blacklistInfo,
								bli -> DateTimeUtils.getUiFormattedDateString(bli.getTimestamp())),
						stringify(blacklistInfo, FindingBlacklistInfo::getUser),
						stringify(blacklistInfo, FindingBlacklistInfo::getRationale),
						!finding.isAlive(),
						exportCommit));

				Map<String, Object> properties = finding.getPropertiesWithoutBlacklistProperties();
				row.addAll(CollectionUtils.map(uncommonColumns, property -> properties.getOrDefault(property, "")));
				writeCsvRow(payload, row);
			}
			return payload.toString();
		}

		private static @NonNull List<Object> buildCommonColumns() {
			String flaggedByHeader = "Flagged By";
			String flagRationaleHeader = "Flag Rationale";
			// With this feature toggle on, only the two header names change; the cells written
			// under them stay the same.
			if (EFeatureToggle.BMW_BUILD_SCRIPT_COMPATIBILITY_MODE.isEnabled()) {
				flaggedByHeader = "False Positive Reporter";
				flagRationaleHeader = "False Positive Rationale";
			}

			// Returned as a mutable ArrayList because createPayload appends the property column
			// names to it.
			return new ArrayList<>(
					Arrays.asList("Finding ID", "Category", "Group", "Type", "Message", "Location", "Assessment",
							"Since", "Flag Type", "Flag Timestamp", flaggedByHeader, flagRationaleHeader, "Resolved",
							"Export Commit"));
		}

		private static void writeCsvRow(StringBuilder payload, List<Object> entries) {
			for (Object entry : entries) {
				// Every cell is quoted and inner quotes are doubled, e.g. He said "hi" becomes "He
				// said ""hi""" followed by ';'. The last cell also ends in ';', and null values
				// print as the text null.
				String escapedValue = String.valueOf(entry).replace("\"", "\"\"");
				payload.append('"').append(escapedValue).append('"').append(';');
			}
			payload.append("\n");
		}
	},

	/**
	 * HTML-page with a list of findings on matlab that are formatted in a way that they open the corresponding
	 * elements in SIMULINK when clicked.
	 */
	MATLAB(MediaType.TEXT_HTML_TYPE, "matlab.html") {
		@Override
		public String createPayload(List<ExtendedTrackedFinding> findings,
									   MelnevoCommitLinkProvider linkProvider, CommitDescriptor exportCommit) {
			StringWriter stringWriter = new StringWriter();
			HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter));
			writer.addStdHeader();
			writer.openElement(EHTMLElement.HTML);
			writer.openElement(EHTMLElement.BODY);

			writer.openElement(EHTMLElement.TABLE, EHTMLAttribute.BORDER, 1);

			writer.openElement(EHTMLElement.TR);
			writer.addClosedTextElement(EHTMLElement.TH, "Message");
			writer.addClosedTextElement(EHTMLElement.TH, "Location");
			writer.closeElement(EHTMLElement.TR);
			for (TrackedFinding finding : findings) {
				// Findings outside Simulink model files are dropped, so the table may hold only
				// its header row.
				if (!SimulinkUtils.isSimulinkModelPath(finding.getLocation().getUniformPath())) {
					continue;
				}

				writer.openElement(EHTMLElement.TR);

				String findingUrl = linkProvider.createFindingsDetailLink(finding.getId());
				writeLinkCell(finding.getMessage(), findingUrl, writer);
				writeLinkCell(finding.getLocationString(), getMatlabLocationUrl(finding.getLocation()), writer);

				writer.closeElement(EHTMLElement.TR);
			}

			writer.closeElement(EHTMLElement.TABLE);

			writer.closeElement(EHTMLElement.BODY);
			writer.closeElement(EHTMLElement.HTML);
			writer.close();

			return stringWriter.toString();
		}

		// Builds a matlab: link. A qualified-name location opens the system given by
		// removeLastPart of the name on '/' and then highlights the full qualified name with
		// hilite_system. Any other location opens the model given by removeLastPart of the path's
		// element name on '.'.
		private static String getMatlabLocationUrl(ElementLocation location) {
			StringBuilder builder = new StringBuilder();
			builder.append("matlab:");
			if (location instanceof QualifiedNameLocation) {
				String qualifiedName = ((QualifiedNameLocation) location).getQualifiedName();
				String modelName = StringUtils.removeLastPart(qualifiedName, '/');
				builder.append("open_system('").append(modelName).append("'); ");
				builder.append("hilite_system('").append(qualifiedName).append("', 'find')");
			} else {
				String modelName = StringUtils
						.removeLastPart(UniformPathUtils.getElementName(location.getUniformPath()), '.');
				builder.append("open_system('").append(modelName).append("')");
			}
			return builder.toString();
		}

		private static void writeLinkCell(String content, String urlString, HTMLWriter writer) {
			writer.openElement(EHTMLElement.TD);
			writer.addClosedTextElement(EHTMLElement.A, content, EHTMLAttribute.HREF, urlString);
			writer.closeElement(EHTMLElement.TD);
		}
	},

	/**
	 * JSON document with extended information.
	 */
	JSON(MediaType.APPLICATION_JSON_TYPE, "json") {
		@Override
		public List<Map<String, Object>> createPayload(List<ExtendedTrackedFinding> findings,
														  MelnevoCommitLinkProvider linkProvider, CommitDescriptor exportCommit) {
			List<Map<String, Object>> findingsExport = new ArrayList<>();
			List<String> uncommonColumns = getAllFindingProperties(findings);

			for (ExtendedTrackedFinding finding : findings) {
				Map<String, Object> exportedFinding = new HashMap<>();
				findingsExport.add(exportedFinding);
				Optional<FindingBlacklistInfo> blacklistInfo = finding.getBlacklistInfo();

				exportedFinding.put("Finding ID", finding.getId());
				exportedFinding.put("Category", finding.getCategoryName());
				exportedFinding.put("Group", finding.getGroupName());
				exportedFinding.put("Type", finding.getTypeId());
				exportedFinding.put("Message", finding.getMessage());
				exportedFinding.put("Location", finding.getLocationString());
				exportedFinding.put("Assessment", finding.getAssessment());
				exportedFinding.put("Since", finding.getBirthCommit());

				// Flag keys are added only for flagged findings, so unflagged entries lack them
				// instead of holding empty strings as in CSV. These keys do not depend on the
				// compatibility toggle.
				if (blacklistInfo.isPresent()) {
					exportedFinding.put("Flag Type", blacklistInfo.get().getType().getReadableName());
					exportedFinding.put("Flag Timestamp",
							DateTimeUtils.getUiFormattedDateString(blacklistInfo.get().getTimestamp()));
					exportedFinding.put("Flagged By", blacklistInfo.get().getUser());
					exportedFinding.put("Flag Rationale", blacklistInfo.get().getRationale());
				}

				Map<String, Object> properties = finding.getPropertiesWithoutBlacklistProperties();
				// Every collected key is put into every map, with an empty string where this
				// finding lacks the property.
				for (String uncommonColumn : uncommonColumns) {
					exportedFinding.put(uncommonColumn, properties.getOrDefault(uncommonColumn, ""));
				}
			}
			return findingsExport;
		}
	};

	private final MediaType mediaType;
	private final String downloadExtension;

	EFindingsExportFormat(MediaType mediaType, String downloadExtension) {
		this.mediaType = mediaType;
		this.downloadExtension = downloadExtension;
	}

	/**
	 * Creates the payload for the export.
	 */
	public abstract Object createPayload(List<ExtendedTrackedFinding> trackedFindings,
											MelnevoCommitLinkProvider linkProvider, CommitDescriptor exportCommit);

	/** Gets the media type matching this format. */
	public MediaType getMediaType() {
		return mediaType;
	}

	/** Gets the extension used by a resulting file. */
	public String getDownloadExtension() {
		return downloadExtension;
	}

	/**
	 * Creates a string-representation of a property of the given blacklist info. If the blacklist info is null, this
	 * method returns an empty string, else uses regular {@link String#valueOf(Object)}.
	 */
	private static String stringify(FindingBlacklistInfo findingBlacklistInfo,
									Function<FindingBlacklistInfo, Object> propertyExtractor) {
		if (findingBlacklistInfo == null) {
			return "";
		}

		return String.valueOf(propertyExtractor.apply(findingBlacklistInfo));
	}

	/**
	 * Takes the union of property keys over all findings, deduplicated and sorted, e.g. keys {b,
	 * a} and {a, c} give [a, b, c]; an empty list of findings gives no property columns.
	 */
	private static List<String> getAllFindingProperties(List<ExtendedTrackedFinding> findings) {
		return findings.stream()
				.flatMap(finding -> finding.getPropertiesWithoutBlacklistProperties().keySet().stream())
				.distinct()
				.sorted()
				.collect(Collectors.toList());
	}
}
