package com.melnevo.index.metadata.abap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains contractual information about potential reuse of sub-objects in a file.
 */
@IndexValueClass
public class ReleaseContract implements Serializable {

	/**
	 * This object is Java-serialized as part of AbapFileMetadata; field changes need a new version
	 * number to avoid misreading stored data.
	 */
	private static final long serialVersionUID = 1L;

	/** UI property name for the name of a sub-object. */
	public static final String SUB_OBJECT_NAME_PROPERTY = "subObjectName";

	/** UI property name for the type of a sub-object. */
	public static final String SUB_OBJECT_TYPE_PROPERTY = "subObjectType";

	/** UI property name for the compatibility contract of a sub-object. */
	public static final String COMPATIBILITY_CONTRACT_PROPERTY = "compatibilityContract";

	/** UI property name for the release state of a sub-object. */
	public static final String RELEASE_STATE_PROPERTY = "releaseState";

	/** UI property name for whether a sub-object is usable in key user apps. */
	public static final String USE_IN_KEY_USER_APPS_PROPERTY = "useInKeyUserApps";

	/** UI property name for whether a sub-object is usable in SAP cloud platform. */
	public static final String USE_IN_SAP_CLOUD_PLATFORM_PROPERTY = "useInSapCloudPlatform";

	/** Name of the sub-object, e.g. the class name of the contained class. */
	@JsonProperty
	private String subObjectName;

	/** Type of the sub-object, e.g. "Class". */
	@JsonProperty
	private String subObjectType;

	/** Compatibility contract that can differentiate how a sub-object can be reused. */
	@JsonProperty
	private ECompatibilityContract compatibilityContract;

	/** Release state according to the compatibility contract. */
	@JsonProperty
	private EReleaseState releaseState;

	/** Whether the object can be used in key user apps. */
	@JsonProperty
	private boolean useInKeyUserApps;

	/** Whether the object can be used in SAP cloud platform. */
	@JsonProperty
	private boolean useInSapCloudPlatform;

	/** Constructor */
	@JsonCreator
	public ReleaseContract(@JsonProperty String subObjectName, @JsonProperty String subObjectType,
						   @JsonProperty ECompatibilityContract compatibilityContract,
						   @JsonProperty EReleaseState releaseState, @JsonProperty boolean useInKeyUserApps,
						   @JsonProperty boolean useInSapCloudPlatform) {
		this.subObjectName = subObjectName;
		this.subObjectType = subObjectType;
		this.compatibilityContract = compatibilityContract;
		this.releaseState = releaseState;
		this.useInKeyUserApps = useInKeyUserApps;
		this.useInSapCloudPlatform = useInSapCloudPlatform;
	}

	/** Returns an empty release contract that can be set via setter methods. */
	public static ReleaseContract getEmptyContract() {
		// All reference fields start as null and both flags as false; the getters return those
		// nulls until the matching setters are called, so callers must not assume the enums are
		// set.
		return new ReleaseContract(null, null, null, null, false, false);
	}

	/** Sets the name of the contained sub-object. */
	public void setSubObjectName(String subObjectName) {
		this.subObjectName = subObjectName;
	}

	/** Sets the type of the contained sub-object. */
	public void setSubObjectType(String subObjectType) {
		this.subObjectType = subObjectType;
	}

	/** Sets the compatibility contract. */
	public void setCompatibilityContract(ECompatibilityContract compatibilityContract) {
		this.compatibilityContract = compatibilityContract;
	}

	/** Sets the release state of the contract. */
	public void setReleaseState(EReleaseState releaseState) {
		this.releaseState = releaseState;
	}

	/** Sets whether the sub-object is usable in key user apps. */
	public void setUseInKeyUserApps(boolean useInKeyUserApps) {
		this.useInKeyUserApps = useInKeyUserApps;
	}

	/** Sets whether the sub-object is usable in SAP cloud platform. */
	public void setUseInSapCloudPlatform(boolean useInSapCloudPlatform) {
		this.useInSapCloudPlatform = useInSapCloudPlatform;
	}

	/** Returns the name of the contained sub-object. */
	public String getSubObjectName() {
		return subObjectName;
	}

	/** Returns the type of the contained sub-object. */
	public String getSubObjectType() {
		return subObjectType;
	}

	/** Returns the compatibility contract. */
	public ECompatibilityContract getCompatibilityContract() {
		return compatibilityContract;
	}

	/** Returns the release state of the contract. */
	public EReleaseState getReleaseState() {
		return releaseState;
	}

	/** Whether the sub-object can be used in key user apps. */
	public boolean isUseInKeyUserApps() {
		return useInKeyUserApps;
	}

	/** Whether the sub-object can be used in SAP cloud platform. */
	public boolean isUseInSapCloudPlatform() {
		return useInSapCloudPlatform;
	}

}
