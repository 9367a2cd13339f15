package com.melnevo.index.gitbridge.abap.code_inspector;

import java.util.Objects;

import org.solmerio.engine.abap.codeinspector.CodeInspectorUtils;
import org.solmerio.engine.abap.codeinspector.ECodeInspectorMessageType;
import org.solmerio.engine.abap.codeinspector.ECodeInspectorTestType;
import org.solmerio.lib.commons.enums.EnumUtils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One result of the SAP Code Inspector for an ABAP element, as exported from the SAP system and stored (as JSON) in
 * the Code Inspector result file of the element. The line refers to the element's source file.
 */
public class CodeInspectorData {

	/** ID of the inspection. */
	@JsonProperty("inspectionId")
	private final String inspectionId;

	/** Version of the inspection. */
	@JsonProperty("inspectionVersion")
	private final String inspectionVersion;

	/** User who ran the inspection. */
	@JsonProperty("user")
	private final String user;

	/** Type of the inspected object. */
	@JsonProperty("objectType")
	private final String objectType;

	/** Name of the inspected object. */
	@JsonProperty("objectName")
	private final String objectName;

	/** The test (class name of the Code Inspector test). */
	@JsonProperty("test")
	private final String test;

	/** Number of errors. */
	@JsonProperty("errorCount")
	private final int errorCount;

	/** Consecutive number of the result. */
	@JsonProperty("consecutiveCount")
	private final int consecutiveCount;

	/** Name of the sub object of the result. */
	@JsonProperty("subObjectName")
	private final String subObjectName;

	/** Type of the sub object of the result. */
	@JsonProperty("subObjectType")
	private final String subObjectType;

	/** Line of the result in the source file of the element. */
	@JsonProperty("line")
	private int line;

	/** Column of the result. */
	@JsonProperty("column")
	private final int column;

	/** Kind (message type: E, W or N). */
	@JsonProperty("kind")
	private final String kind;

	/** Message code. */
	@JsonProperty("code")
	private final String code;

	/** First message parameter. */
	@JsonProperty("param1")
	private final String param1;

	/** Second message parameter. */
	@JsonProperty("param2")
	private final String param2;

	/** Third message parameter. */
	@JsonProperty("param3")
	private final String param3;

	/** Fourth message parameter. */
	@JsonProperty("param4")
	private final String param4;

	/** The message text (may contain placeholders &1 to &4). */
	@JsonProperty("text")
	private final String text;

	/** Constructor (also for JSON). */
	@JsonCreator
	public CodeInspectorData(@JsonProperty("inspectionId") String inspectionId,
			@JsonProperty("inspectionVersion") String inspectionVersion, @JsonProperty("user") String user,
			@JsonProperty("objectType") String objectType, @JsonProperty("objectName") String objectName,
			@JsonProperty("test") String test, @JsonProperty("errorCount") int errorCount,
			@JsonProperty("consecutiveCount") int consecutiveCount,
			@JsonProperty("subObjectName") String subObjectName,
			@JsonProperty("subObjectType") String subObjectType, @JsonProperty("line") int line,
			@JsonProperty("column") int column, @JsonProperty("kind") String kind, @JsonProperty("code") String code,
			@JsonProperty("param1") String param1, @JsonProperty("param2") String param2,
			@JsonProperty("param3") String param3, @JsonProperty("param4") String param4,
			@JsonProperty("text") String text) {
		this.inspectionId = inspectionId;
		this.inspectionVersion = inspectionVersion;
		this.user = user;
		this.objectType = objectType;
		this.objectName = objectName;
		this.test = test;
		this.errorCount = errorCount;
		this.consecutiveCount = consecutiveCount;
		this.subObjectName = subObjectName;
		this.subObjectType = subObjectType;
		this.line = line;
		this.column = column;
		this.kind = kind;
		this.code = code;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
		this.param4 = param4;
		this.text = text;
	}

	/** Shifts the line by the given offset (the line at which the sub object starts in the element's file). */
	public void addElementOffset(int offset) {
		line += offset;
	}

	/** Returns the line of the result in the element's source file. */
	@JsonIgnore
	public int getStartLine() {
		return line;
	}

	/** Returns the test type of the result ({@link ECodeInspectorTestType#UNKNOWN_TEST} for other tests). */
	@JsonIgnore
	public ECodeInspectorTestType getTestType() {
		ECodeInspectorTestType testType = EnumUtils.valueOf(ECodeInspectorTestType.class, test);
		if (testType == null) {
			return ECodeInspectorTestType.UNKNOWN_TEST;
		}
		return testType;
	}

	/** Returns the message type of the result (warning if the kind is unknown). */
	@JsonIgnore
	public ECodeInspectorMessageType getMessageType() {
		ECodeInspectorMessageType messageType = EnumUtils.valueOf(ECodeInspectorMessageType.class, kind);
		if (messageType == null) {
			return ECodeInspectorMessageType.W;
		}
		return messageType;
	}

	/** Returns the identifier of the finding type (rule) of the result. */
	@JsonIgnore
	public String getFindingTypeId() {
		return CodeInspectorUtils.buildRuleId(getTestType(), test, code, getMessageType());
	}

	/** Returns the message of the result. */
	@JsonIgnore
	public String getMessage() {
		return CodeInspectorUtils.buildFindingsMessage(getTestType(), code, text, param1, param2, param3, param4);
	}

	/**
	 * Returns whether the result reports that the extended program check could not be executed for the object: an
	 * error of the extended check that refers to no source line (a result about the check run, not about code).
	 */
	@JsonIgnore
	public boolean isFailedExecutionOfExtendedCheck() {
		return getTestType().isExtendedCheck() && getMessageType() == ECodeInspectorMessageType.E && line <= 0;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof CodeInspectorData data)) {
			return false;
		}
		return Objects.equals(test, data.test) && Objects.equals(code, data.code) && Objects.equals(kind, data.kind)
				&& line == data.line && column == data.column && Objects.equals(subObjectName, data.subObjectName)
				&& Objects.equals(objectName, data.objectName) && Objects.equals(objectType, data.objectType)
				&& Objects.equals(param1, data.param1) && Objects.equals(param2, data.param2)
				&& Objects.equals(param3, data.param3) && Objects.equals(param4, data.param4)
				&& Objects.equals(text, data.text);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(test, code, kind, line, column, subObjectName, objectName, text);
	}
}
