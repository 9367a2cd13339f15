/*
 * Builds downloadable exports of a list of tracked findings in one of two formats. Each constant
 * supplies its own payload builder through the abstract createPayload. The shared
 * createFindingsExportDownload fills in a default base URL, calls that builder and wraps the text
 * with the constant's MIME type and a download header built from "findings" and the constant's
 * extension. The CSV form writes a header row and one quoted row per finding. The MATLAB form
 * writes an HTML table that keeps only findings on Simulink paths and links each one to its web
 * detail page and to MATLAB commands.
 */
package com.melnevo.service.findings;

import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/** Export formats for findings. */
@ExportToJavaScript
public enum EFindingsExportFormat {

	/** CSV export */
	CSV(EMimeType.CSV, "csv") {
		@Override
		protected String createPayload(List<TrackedFinding> findings, String baseUrl, String project) {
			StringBuilder builder = new StringBuilder();
			// The header order must match the order of values written per finding in the loop
			// below, column for column.
			writeCsvRow(builder, "Category", "Group", "Type", "Message", "Location", "Assessment", "Since");
			for (TrackedFinding finding : findings) {
				writeCsvRow(builder, finding.getCategoryName(), finding.getGroupName(), finding.getTypeId(),
						finding.getMessage(), finding.getLocationString(), finding.getAssessment(),
						finding.getBirthCommit());
			}
			return builder.toString();
		}

		private void writeCsvRow(StringBuilder builder, Object... entries) {
			for (Object entry : entries) {
				// String.valueOf turns a null entry into the text "null", and inner quotes are
				// doubled, so say "hi" becomes "say ""hi""". Each field, the last one included, is
				// followed by ';', so every row ends with a separator before the newline.
				String escapedValue = String.valueOf(entry).replace("\"", "\"\"");
				builder.append('"').append(escapedValue).append('"').append(';');
			}
			builder.append("\n");
		}
	},

	/** Generate finding list for opening in MATLAB */
	MATLAB(EMimeType.HTML, "matlab.html") {
		@Override
		protected String createPayload(List<TrackedFinding> findings, String baseUrl, String project) {
			// The HTML is built in memory and returned as one string.
			StringWriter stringWriter = new StringWriter();
			HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter), null);

			writer.addStdHeader();
			writer.openElement(EHTMLElement.HTML);
			writer.openElement(EHTMLElement.BODY);
			writer.openElement(EHTMLElement.TABLE, EHTMLAttribute.BORDER, 1);
			writer.openElement(EHTMLElement.TR);
			writer.addClosedTextElement(EHTMLElement.TH, "Message");
			writer.addClosedTextElement(EHTMLElement.TH, "Location");

			writer.closeElement(EHTMLElement.TR);

			for (TrackedFinding finding : findings) {
				// Findings outside Simulink paths are skipped, so the table can end up with only
				// its header row.
				if (!SimulinkFileSynchronizer.isSimulinkPath(finding.getLocation().getUniformPath())) {
					continue;
				}

				writer.openElement(EHTMLElement.TR);

				String findingUrl = StringUtils.ensureEndsWith(baseUrl, "/") + "findings.html#details/" + project
						+ "/?id=" + finding.getId();
				writeLinkCell(finding.getMessage(), findingUrl, writer);
				writeLinkCell(finding.getLocationString(), getMatlabLocationUrl(finding.getLocation()), writer);
				writer.closeElement(EHTMLElement.TR);
			}

			writer.closeElement(EHTMLElement.TABLE);
			writer.closeElement(EHTMLElement.BODY);
			writer.closeElement(EHTMLElement.HTML);

			// Closing flushes the PrintWriter into the StringWriter, so text still buffered would
			// be missing if the string were read before this.
			writer.close();
			return stringWriter.toString();
		}

		/** Render Matlab location url for the given {@link ElementLocation} */
		private String getMatlabLocationUrl(ElementLocation location) {
			StringBuilder builder = new StringBuilder();
			builder.append("matlab:");
			// For a qualified-name location, the model is the name without its last '/' segment,
			// and the full name is then highlighted, e.g. "m/Sub/Gain" opens "m/Sub" and
			// highlights "m/Sub/Gain".
			if (location instanceof QualifiedNameLocation) {
				String qualifiedName = ((QualifiedNameLocation) location).getQualifiedName();
				String modelName = StringUtils.removeLastPart(qualifiedName, '/');
				// single quotes are doubled to stay inside the MATLAB string literals
				builder.append("open_system('").append(modelName.replace("'", "''")).append("'); hilite_system('")
						.append(qualifiedName.replace("'", "''")).append("', 'find')");
			} else {
				// For other locations, the model is the path's element name without its last '.'
				// part, e.g. "ctrl.slx" gives open_system('ctrl').
				String modelName = StringUtils
						.removeLastPart(UniformPathUtils.getElementName(location.getUniformPath()), '.');
				builder.append("open_system('").append(modelName.replace("'", "''")).append("')");
			}
			return builder.toString();

		}

		/** Write a HTML link cell. */
		private void writeLinkCell(String text, String url, HTMLWriter writer) {
			writer.openElement(EHTMLElement.TD);
			writer.addClosedTextElement(EHTMLElement.A, text, EHTMLAttribute.HREF, url);
			writer.closeElement(EHTMLElement.TD);
		}

	};

	/** The mime type. */
	private final EMimeType mimeType;

	/** The suffix for downloads. */
	private final String downloadExtension;

	/** Constructor. */
	private EFindingsExportFormat(EMimeType mimeType, String downloadExtension) {
		this.mimeType = mimeType;
		this.downloadExtension = downloadExtension;
	}

	/** Creates the payload of the export. */
	protected abstract String createPayload(List<TrackedFinding> findings, String baseUrl, String project)
			throws ServiceException;

	/**
	 * Creates a download {@link HttpResult} for the given list of {@link TrackedFinding}s and this export format.
	 */
	public HttpResult createFindingsExportDownload(List<TrackedFinding> findings, String baseUrl, String project)
			throws ServiceException {
		// With no base URL given, this local default is used, so the link built in the MATLAB form
		// never contains "null".
		if (baseUrl == null) {
			baseUrl = "http://localhost:8080/";
		}
		return new HttpResult(mimeType, createPayload(findings, baseUrl, project),
				HttpResult.getFileDownloadHeader("findings", downloadExtension));
	}
}
