package com.melnevo.index.audit.analysis.copyrightlicense;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;

/**
 * Information about a license comment found in a file.
 */
public class LicenseInfoElement implements Serializable, Comparable<LicenseInfoElement> {

    /** Version ID. */
    private static final long serialVersionUID = 1L;

    /** The type of the license comment. */
    @JsonProperty("licenseType")
    private final ELicenseType licenseType;

    /** The line number of the comment. */
    @JsonProperty("lineNumber")
    private final int lineNumber;

    /** The comment that was categorized. */
    @XStreamOmitField
    @JsonIgnore
    private final String comment;

    /** The uniform path of the resource where the comment occurred. */
    @JsonProperty("uniformPath")
    private final String uniformPath;
    
    /** Constructor. */
    public LicenseInfoElement(String uniformPath, String comment, ELicenseType licenseType, int lineNumber) {
        // No argument is checked here, so null path, comment or type are stored as given;
        // compareTo dereferences the license type and fails on null.
        this.uniformPath = uniformPath;
        this.comment = comment;
        this.lineNumber = lineNumber;
        this.licenseType = licenseType;
    }

    /** License Comment */
    public String getComment() {
        return comment;
    }

    /** Type of the license comment */
    public ELicenseType getLicenseType() {
        return licenseType;
    }

    /** The line number of the comment */
    public int getLineNumber() {
        return lineNumber;
    }


    /**
     * Uniform path of the resource in which the comment was found.
     */
    public String getUniformPath() {
        return uniformPath;
    }

    /**
     * Orders by license type alone, so two elements with the same type compare as equal whatever
     * their path or line; the ordering does not agree with equals.
     */
    @Override
    public int compareTo(LicenseInfoElement o) {
        return licenseType.compareTo(o.licenseType);
    }
}
