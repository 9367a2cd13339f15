package com.melnevo.index.metadata.abap;

import com.melnevo.commons.utils.ParameterFileUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for reading in ABAP metadata files.
 */
public class AbapFileMetadataReader {

	/**
	 * File extension for ABAP metadata files.
	 */
	public static final String ABAP_METADATA_FILE_EXTENSION = "metadata";

	/**
	 * Only the files of these languages will have a matching ABAP metadata file.
	 */
	public static final EnumSet<ELanguage> LANGUAGES_WITH_ABAP_METADATA_FILES = EnumSet.of(ELanguage.ABAP,
			ELanguage.ABAP_DDIC, ELanguage.ABAP_CDS);

	/**
	 * Field names of the parameters read from an ABAP metadata file.
	 */
	private static final Set<String> METADATA_FIELDS = CollectionUtils.asHashSet(AbapFileMetadata.CREATION_DATE_PROPERTY, AbapFileMetadata.LAST_UPDATE_DATE_TIME_PROPERTY, AbapFileMetadata.ORIGINATING_SYSTEM_PROPERTY, AbapFileMetadata.PROGRAM_TYPE_PROPERTY, AbapFileMetadata.AUTHORIZATION_GROUP_PROPERTY, AbapFileMetadata.IS_RFC_ENABLED_PROPERTY, AbapFileMetadata.IS_GENERATED_CODE_PROPERTY);

	/** Returns whether the file path equals an ABAP metadata file. */
	public static boolean isMetadataFile(String uniformPath) {
		return uniformPath.endsWith("." + ABAP_METADATA_FILE_EXTENSION);
	}

	/** Returns the name of the file we generated the metadata file for. */
	public static String getFileNameFromMetadataFile(String uniformPath) {
		return StringUtils.stripSuffix(uniformPath, "." + ABAP_METADATA_FILE_EXTENSION);
	}

	/**
	 * Parses the contents of an ABAP metadata file. Unknown lines are passed to
	 * the error reporter.
	 */
	public static AbapFileMetadata parseFileContents(String filename, String fileContents, Consumer<String> errorReporter) {
		// Starts from defaults. Zero dates, null strings and type, and false flags remain for any
		// key missing in the file.
		AbapFileMetadata fileMetadata = new AbapFileMetadata("", 0, 0, null, null, null, false, false);

		List<String> lines = StringUtils.splitLinesAsList(fileContents);
		for (String line : lines) {
			// A line is matched only on a known name before a colon. Blank lines and the file-path
			// key count as unknown and are reported.
			Pair<String, String> parameterNameAndValue = ParameterFileUtils.findParameterNameAndValue(line, METADATA_FIELDS);
			if (parameterNameAndValue != null) {
				saveFieldAndValueIntoMetadata(fileMetadata, parameterNameAndValue);
			} else {
				// The "\\n" emits a literal backslash-n into the message, which
				// ParameterFileUtils-style readers turn back into a line break.
				errorReporter.accept("Unknown parameter in file " + filename + " on line\\n" + line);
			}
		}
		return fileMetadata;
	}

	/**
	 * Saves the parameter and its value into the given {@link AbapFileMetadata}
	 * instance for the known field names we read in from an ABAP metadata file.
	 */
	private static void saveFieldAndValueIntoMetadata(AbapFileMetadata metadata, Pair<String, String> fieldNameAndValue) {
		String parameter = fieldNameAndValue.getFirst();
		switch (parameter) {
		case AbapFileMetadata.CREATION_DATE_PROPERTY:
			// A non-numeric value throws NumberFormatException, which aborts the whole parse
			// rather than being reported.
			metadata.setCreationDate(Long.parseLong(fieldNameAndValue.getSecond()));
			break;
		case AbapFileMetadata.LAST_UPDATE_DATE_TIME_PROPERTY:
			metadata.setLastUpdateDateTime(Long.parseLong(fieldNameAndValue.getSecond()));
			break;
		case AbapFileMetadata.ORIGINATING_SYSTEM_PROPERTY:
			metadata.setOriginatingSystem(fieldNameAndValue.getSecond());
			break;
		case AbapFileMetadata.PROGRAM_TYPE_PROPERTY:
			// This matches the enum constant name, such as "CLASS_POOL", not the one-character
			// type value. An unknown name throws IllegalArgumentException.
			EAbapProgramType programType = EAbapProgramType.valueOf(fieldNameAndValue.getSecond());
			metadata.setProgramType(programType);
			break;
		case AbapFileMetadata.AUTHORIZATION_GROUP_PROPERTY:
			metadata.setAuthorizationGroup(fieldNameAndValue.getSecond());
			break;
		case AbapFileMetadata.IS_RFC_ENABLED_PROPERTY:
			// Any value other than a case-insensitive "true" yields false, with no error.
			metadata.setRfcEnabled(Boolean.parseBoolean(fieldNameAndValue.getSecond()));
			break;
		case AbapFileMetadata.IS_GENERATED_CODE_PROPERTY:
			metadata.setCodeIsGenerated(Boolean.parseBoolean(fieldNameAndValue.getSecond()));
			break;
		}
	}
}
