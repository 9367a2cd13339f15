/*
 * Holds the metadata of one ABAP file as a mutable value that Jackson can serialize under the
 * names in the property constants. AbapFileMetadataReader builds an instance with a placeholder
 * path, zero dates, null strings and false flags. It then fills the instance field by field
 * through the setters, one recognized line at a time. The file path is final and has no setter, so
 * only the constructor sets it.
 */
package com.melnevo.index.metadata.abap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.metadata.IFileMetadata;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Stores file metadata for ABAP files. */
@ExportToTypeScript
@IndexValueClass
public class AbapFileMetadata implements IFileMetadata {

	/**
	 * Needed because IFileMetadata extends Serializable; changing it makes instances serialized
	 * earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Kept private and left out of the reader's field set, so no line of a metadata file can set
	 * the path.
	 */
	private static final String FILE_PATH_PROPERTY = "filePath";
	/**
	 * The reader switches on these public constants, so renaming one changes both the JSON key and
	 * the accepted line key.
	 */
	public static final String ORIGINATING_SYSTEM_PROPERTY = "originatingSystem";
	public static final String CREATION_DATE_PROPERTY = "creationDate";
	public static final String LAST_UPDATE_DATE_TIME_PROPERTY = "lastUpdateDateTime";
	public static final String PROGRAM_TYPE_PROPERTY = "programType";
	public static final String AUTHORIZATION_GROUP_PROPERTY = "authorizationGroup";
	public static final String IS_RFC_ENABLED_PROPERTY = "isRfcEnabled";
	public static final String IS_GENERATED_CODE_PROPERTY = "isGeneratedCode";

	@JsonProperty(FILE_PATH_PROPERTY)
	private final String filePath;

	@JsonProperty(ORIGINATING_SYSTEM_PROPERTY)
	private String originatingSystem;

	/**
	 * The reader fills this with Long.parseLong, so "creationDate: 42" stores 42 and a non-numeric
	 * value throws NumberFormatException.
	 */
	@JsonProperty(CREATION_DATE_PROPERTY)
	private long creationDate;

	@JsonProperty(LAST_UPDATE_DATE_TIME_PROPERTY)
	private long lastUpdateDateTime;

	@JsonProperty(PROGRAM_TYPE_PROPERTY)
	private EAbapProgramType programType;

	@JsonProperty(AUTHORIZATION_GROUP_PROPERTY)
	private String authorizationGroup;

	/**
	 * The JSON key differs from the field name. The reader uses Boolean.parseBoolean, so any value
	 * other than a case-insensitive "true" stores false.
	 */
	@JsonProperty(IS_RFC_ENABLED_PROPERTY)
	private boolean rfcIsEnabled;

	@JsonProperty(IS_GENERATED_CODE_PROPERTY)
	private boolean codeIsGenerated;

	/**
	 * The parameter order differs from the field order (the two dates come before
	 * originatingSystem), so positional callers must follow this signature.
	 */
	@JsonCreator
	public AbapFileMetadata(@JsonProperty(FILE_PATH_PROPERTY) String filePath, @JsonProperty(CREATION_DATE_PROPERTY) long creationDate, @JsonProperty(LAST_UPDATE_DATE_TIME_PROPERTY) long lastUpdateDateTime, @JsonProperty(ORIGINATING_SYSTEM_PROPERTY) String originatingSystem, @JsonProperty(PROGRAM_TYPE_PROPERTY) EAbapProgramType programType, @JsonProperty(AUTHORIZATION_GROUP_PROPERTY) String authorizationGroup, @JsonProperty(IS_RFC_ENABLED_PROPERTY) boolean rfcIsEnabled, @JsonProperty(IS_GENERATED_CODE_PROPERTY) boolean codeIsGenerated) {
		this.filePath = filePath;
		this.creationDate = creationDate;
		this.lastUpdateDateTime = lastUpdateDateTime;
		this.originatingSystem = originatingSystem;
		this.programType = programType;
		this.authorizationGroup = authorizationGroup;
		this.rfcIsEnabled = rfcIsEnabled;
		this.codeIsGenerated = codeIsGenerated;
	}

	public String getFilePath() {
		return this.filePath;
	}

	public String getOriginatingSystem() {
		return this.originatingSystem;
	}

	public long getCreationDate() {
		return this.creationDate;
	}

	public long getLastUpdateDateTime() {
		return this.lastUpdateDateTime;
	}

	public void setOriginatingSystem(String originatingSystem) {
		this.originatingSystem = originatingSystem;
	}

	public void setLastUpdateDateTime(long lastUpdateDateTime) {
		this.lastUpdateDateTime = lastUpdateDateTime;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public boolean isRfcEnabled() {
		return this.rfcIsEnabled;
	}

	public void setRfcEnabled(boolean rfcIsEnabled) {
		this.rfcIsEnabled = rfcIsEnabled;
	}

	public void setProgramType(EAbapProgramType programType) {
		this.programType = programType;
	}

	public void setAuthorizationGroup(String authorizationGroup) {
		this.authorizationGroup = authorizationGroup;
	}

	public void setCodeIsGenerated(boolean codeIsGenerated) {
		this.codeIsGenerated = codeIsGenerated;
	}

	public EAbapProgramType getProgramType() {
		return this.programType;
	}

	public String getAuthorizationGroup() {
		return this.authorizationGroup;
	}

	public boolean isCodeGenerated() {
		return this.codeIsGenerated;
	}
}
