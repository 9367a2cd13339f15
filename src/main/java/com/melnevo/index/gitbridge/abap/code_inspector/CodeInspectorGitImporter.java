/*
 * Reads method-include line offsets and SAP Code Inspector findings from XML tables in an export
 * ZIP while the object is being built, grouping the findings by ABAP element. It then writes one
 * sorted JSON results file per requested element into the Git work tree and stages those files.
 * The offsets must be read before the findings, because each class finding is shifted by its
 * include's offset as soon as it is read. When an element's findings report a failed
 * extended-check run, the extended-check findings already stored in that element's JSON file are
 * merged back in.
 */
package com.melnevo.index.gitbridge.abap.code_inspector;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.gitbridge.abap.AbapExportXmlTableReaderBase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.EMethodIncludeFields;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.abap.codeinspector.CodeInspectorUtils;
import org.solmerio.engine.abap.codeinspector.ECodeInspectorResultFields;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Converter that allows to import Code Inspector finding information from the export ZIP file of the ABAP file system
 * connector/importer into Git.
 */
public class CodeInspectorGitImporter {

	/** Pattern matching code inspector results XML files. */
	private static final Pattern SCI_RESULTS_FILE_PATTERN = Pattern.compile("ci_results.*\\.xml");

	/** Pattern matching method includes file. */
	private static final Pattern METHODS_INCLUDE_FILE_PATTERN = Pattern.compile("method_includes.*\\.xml");

	/**
	 * Archive that both table readers scan during construction; its name also appears in error
	 * messages.
	 */
	private ZipFile zipFile;

	static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Maps each element to the set of issues inside that element. The element itself may either be the complete ABAP
	 * element (e.g. a class with all its methods merged into one bit of code) or an element within a larger element
	 * (e.g. a class method). If the issue is found in the larger element, the location is transformed to match the
	 * location in the element
	 */
	private final SetMap<UniqueAbapElementName, CodeInspectorData> elementIssuesMap = new SetMap<>();

	/**
	 * Maps method include names to their line offsets as given in the corresponding table import
	 */
	private final Map<String, Integer> methodIncludeOffsetMap = new HashMap<>();

	private final ZipToGitImporter zipImporter;
	/**
	 * Set when at least one entry name matches the results pattern. While false,
	 * updateCodeInspectorResultsFiles returns at once, so no JSON file is deleted, rewritten or
	 * staged.
	 */
	private boolean zipFileContainsSciResultFiles = false;

	/** Constructor. */
	public CodeInspectorGitImporter(ZipToGitImporter zipImporter, ZipFile zipFile) {
		this.zipImporter = zipImporter;
		this.zipFile = zipFile;

		// Order matters: CodeInspectorResultsReader.processRecord reads methodIncludeOffsetMap for
		// every class finding. If the results were read first, the map would still be empty and no
		// class finding would get an offset.
		readMethodIncludeFilesAndFillMap();
		readCodeInspectorResultFilesAndFillMap();
	}

	private void readMethodIncludeFilesAndFillMap() {
		readXmlFilesFromZipFile(METHODS_INCLUDE_FILE_PATTERN, new MethodIncludesProcessor(), "method includes");
	}

	private void readCodeInspectorResultFilesAndFillMap() {
		int sciFilesCount = readXmlFilesFromZipFile(SCI_RESULTS_FILE_PATTERN, new CodeInspectorResultsProcessor(),
				"SAP Code Inspector results");
		// The count covers matching entries, not entries that parsed successfully, so a results
		// file that fails to parse still enables the update step.
		if (sciFilesCount > 0) {
			zipFileContainsSciResultFiles = true;
		}
	}

	/**
	 * Collects the entry names that match the whole pattern. Because the names must start with the
	 * pattern's prefix, entries inside a subdirectory are not matched. An I/O or XML error in one
	 * entry is logged and that entry is skipped. The method returns how many entries matched.
	 */
	private int readXmlFilesFromZipFile(Pattern filePattern, XmlTableProcessor processor, String kindOfFileForMessage) {
		Set<String> xmlFileEntries = zipFile.stream().map(ZipEntry::getName)
				.filter(entry -> filePattern.matcher(entry).matches()).collect(Collectors.toSet());

		for (String entryName : xmlFileEntries) {
			try {
				// Entry bytes are decoded with the ABAP export encoding before they are parsed.
				String content = new String(ZipFileUtils.readZipEntryContent(zipFile, entryName),
						AbapUtils.ABAP_ENCODING);
				// Each processor builds a reader whose constructor fills one of the shared maps as
				// a side effect.
				processor.processXmlAndFillMap(content);
			} catch (IOException e) {
				LOGGER.error("I/O error when accessing " + kindOfFileForMessage + " file " + entryName + " within "
						+ zipFile.getName(), e);
			} catch (GitBridgeException e) {
				LOGGER.error("XML parsing error for " + kindOfFileForMessage + " file " + entryName + " within "
						+ zipFile.getName(), e);
			}
		}

		return xmlFileEntries.size();
	}

	/**
	 * Updates the Code Inspector result JSON files for the given paths to ABAP elements.
	 */
	public void updateCodeInspectorResultsFiles(List<String> abapElementPaths) throws GitBridgeException {
		if (!zipFileContainsSciResultFiles) {
			return;
		}

		List<String> sciFileNames = new ArrayList<>();
		for (String abapElementPath : abapElementPaths) {
			String sciFileName = updateCodeInspectorResultsFile(abapElementPath);
			if (sciFileName != null) {
				sciFileNames.add(sciFileName);
			}
		}

		// Stages every returned file name together, in the order the paths were given; paths whose
		// old file could not be deleted are left out.
		zipImporter.add(sciFileNames);
	}

	/**
	 * Returns the work-tree-relative JSON file name, or null when the existing file could not be
	 * deleted.
	 */
	private String updateCodeInspectorResultsFile(String abapElementPath) {
		// The issues must be gathered before the old file is deleted, because
		// readExistingExtendedCheckIssues reads that same file to recover earlier extended-check
		// findings.
		List<CodeInspectorData> issues = getCodeInspectorIssues(abapElementPath);
		String sciFileName = CodeInspectorGitUtils.buildCodeInspectorFileName(abapElementPath);
		File sciFile = new File(zipImporter.getWorkTree(), sciFileName);

		try {
			FileSystemUtils.deleteFile(sciFile);
		} catch (IOException e) {
			LOGGER.error("Deletion of Code Inspector results file " + sciFile + " failed.", e);
			return null;
		}

		try {
			// An element with no findings still gets a file, serialized from an empty list.
			FileSystemUtils.writeFileUTF8(sciFile, JsonUtils.serializeToJSON(issues));
		} catch (IOException e) {
			LOGGER.error("Writting Code Inspector results file " + sciFile + " failed.", e);
		}

		return sciFileName;
	}

	private List<CodeInspectorData> getCodeInspectorIssues(String abapElementPath) {
		UniqueAbapElementName abapElement = AbapUtils.createElementNameFromPath(abapElementPath);
		Set<CodeInspectorData> issues = elementIssuesMap.getCollection(abapElement);
		if (issues == null) {
			issues = new HashSet<>();
		}

		// Earlier extended-check findings are carried over only when the current run reports that
		// the extended check failed to execute. Adding them to a set drops any that are equal to
		// current findings.
		if (containsFailedExecutionOfExtendedCheck(issues)) {
			issues.addAll(readExistingExtendedCheckIssues(abapElementPath));
		}

		return CollectionUtils.sort(issues, Comparator.comparing(CodeInspectorData::getStartLine)
				.thenComparing(CodeInspectorData::getFindingTypeId).thenComparing(CodeInspectorData::getMessage));
	}

	private static boolean containsFailedExecutionOfExtendedCheck(Set<CodeInspectorData> issues) {
		return issues.stream().anyMatch(issue -> issue.isFailedExecutionOfExtendedCheck());
	}

	/**
	 * Returns the extended-check findings stored in the element's existing JSON file. It returns
	 * an empty set when that file is absent, cannot be read or cannot be deserialized.
	 */
	private Set<CodeInspectorData> readExistingExtendedCheckIssues(String abapElementPath) {
		File existingSciFile = new File(zipImporter.getWorkTree(),
				CodeInspectorGitUtils.buildCodeInspectorFileName(abapElementPath));

		if (!existingSciFile.isFile()) {
			return Collections.emptySet();
		}

		try {
			String json = FileSystemUtils.readFileUTF8(existingSciFile);
			Set<CodeInspectorData> issues = new HashSet<>(
					Arrays.asList(JsonUtils.deserializeFromJson(json, CodeInspectorData[].class)));
			return CollectionUtils.filterToSet(issues, issue -> issue.getTestType().isExtendedCheck());
		} catch (IOException e) {
			LOGGER.error("Could not read Code Inspector results file " + existingSciFile, e);
			return Collections.emptySet();
		} catch (SolmeRioException e) {
			LOGGER.error("Could not deserialize Code Inspector results json from " + existingSciFile, e);
			return Collections.emptySet();
		}
	}

	/** XML file processor that can fill a map from the XML textual content. */
	private interface XmlTableProcessor {

		/** Processes the XML content in the {@code content} parameter. */
		void processXmlAndFillMap(String content) throws GitBridgeException;

	}

	/** Processor for XML files of the SAP Code Inspector results. */
	private class CodeInspectorResultsProcessor implements XmlTableProcessor {

		@Override
		public void processXmlAndFillMap(String content) throws GitBridgeException {
			// The reader itself is discarded; its constructor has already added the records to
			// elementIssuesMap.
			new CodeInspectorResultsReader(content);
		}

	}

	/** Processor for XML files of the method includes. */
	private class MethodIncludesProcessor implements XmlTableProcessor {

		@Override
		public void processXmlAndFillMap(String content) throws GitBridgeException {
			new MethodIncludesReader(content);
		}

	}

	/** Reads SAP Code Inspector result XML table. */
	private class CodeInspectorResultsReader extends AbapExportXmlTableReaderBase<ECodeInspectorResultFields> {

		public CodeInspectorResultsReader(String content) throws GitBridgeException {
			super(content, ECodeInspectorResultFields.class);
			// Records are read in the constructor, after the base class has taken the XML content.
			readRecords();
		}

		@Override
		protected ECodeInspectorResultFields getRecordElement() {
			return ECodeInspectorResultFields.item;
		}

		@Override
		protected void processRecord() {
			// ERRCNT, CONSECCNT, LINE and COL are parsed with Integer.parseInt, which throws
			// NumberFormatException when the text is empty or not numeric.
			String sobjName = getChildText(ECodeInspectorResultFields.SOBJNAME);
			String objType = getChildText(ECodeInspectorResultFields.OBJTYPE);
			String objName = getChildText(ECodeInspectorResultFields.OBJNAME);
			String sobjType = getChildText(ECodeInspectorResultFields.SOBJTYPE);
			int errcnt = Integer.parseInt(getChildText(ECodeInspectorResultFields.ERRCNT));
			int conseccnt = Integer.parseInt(getChildText(ECodeInspectorResultFields.CONSECCNT));
			int line = Integer.parseInt(getChildText(ECodeInspectorResultFields.LINE));
			int col = Integer.parseInt(getChildText(ECodeInspectorResultFields.COL));

			CodeInspectorData data = new CodeInspectorData(getChildText(ECodeInspectorResultFields.INSPECID),
					getChildText(ECodeInspectorResultFields.INSPECVERS),
					getChildText(ECodeInspectorResultFields.CIUSER), objType, objName,

					getChildText(ECodeInspectorResultFields.TEST), errcnt, conseccnt,

					sobjName, sobjType, line, col,

					getChildText(ECodeInspectorResultFields.KIND), getChildText(ECodeInspectorResultFields.CODE),
					getChildText(ECodeInspectorResultFields.PARAM1), getChildText(ECodeInspectorResultFields.PARAM2),
					getChildText(ECodeInspectorResultFields.PARAM3), getChildText(ECodeInspectorResultFields.PARAM4),
					getChildText(ECodeInspectorResultFields.TEXT));

			// A null name means the finding cannot be mapped to an element, so it is dropped.
			UniqueAbapElementName abapElement = CodeInspectorUtils.buildAbapElementNameForCodeInspectorResult(objType,
					objName, sobjType, sobjName);
			if (abapElement == null) {
				return;
			}

			// Only class findings are shifted, and the include name SOBJNAME is used as the key.
			// With a stored offset of 104, the finding gets 104 added as its element offset; a
			// missing, zero or negative offset leaves it unchanged.
			if (abapElement.getObjectType() == EAbapObjectType.CLAS) {
				Integer offset = methodIncludeOffsetMap.get(sobjName);
				if (offset != null && offset > 0) {
					data.addElementOffset(offset);
				}
			}

			// Equal findings for the same element collapse into one entry of the set.
			elementIssuesMap.add(abapElement, data);
		}
	}

	/** Reads XML method includes table and fills the map {@link #methodIncludeOffsetMap}. */
	private class MethodIncludesReader extends AbapExportXmlTableReaderBase<EMethodIncludeFields> {

		public MethodIncludesReader(String content) throws GitBridgeException {
			super(content, EMethodIncludeFields.class);
			readRecords();
		}

		@Override
		protected EMethodIncludeFields getRecordElement() {
			return EMethodIncludeFields.item;
		}

		@Override
		protected void processRecord() {
			// The stored offset is OFFSET + START_LINE - 1. With OFFSET 100 and START_LINE 5 it
			// stores 104; with an empty start line it stores 100 + 0 - 1 = 99. A later record with
			// the same include name overwrites the earlier one.
			String includeName = getChildText(EMethodIncludeFields.INCNAME);
			int offset = Integer.parseInt(getChildText(EMethodIncludeFields.OFFSET));

			// the start line field may be empty
			String startLineText = getChildText(EMethodIncludeFields.START_LINE);
			int startLine = 0;
			if (!StringUtils.isEmpty(startLineText)) {
				startLine = Integer.parseInt(startLineText);
			}

			methodIncludeOffsetMap.put(includeName, offset + startLine - 1);
		}

	}
}
