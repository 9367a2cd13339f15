package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Creation and modification info for architecture elements.
 */
@ExportToTypeScript
@IndexValueClass
public class ArchitectureCreationModificationInfo implements Serializable {

    /** Version. */
    private static final long serialVersionUID = 1;

    /** Field name for serialization. */
    private static final String CREATED_BY_PROPERTY = "createdBy";

    /** Field name for serialization. */
    private static final String CREATION_DATE_PROPERTY = "creationDate";

    /** Field name for serialization. */
    private static final String LAST_MODIFIED_BY_PROPERTY = "lastModifiedBy";

    /** Field name for serialization. */
    private static final String MODIFICATION_DATE_PROPERTY = "modificationDate";

    /**
     * The name of the user who created the architecture element. May be <code>null</code>.
     */
    @JsonProperty(CREATED_BY_PROPERTY)
    private @Nullable String createdBy;

    /**
     * The time at which the architecture element was created. May be <code>null</code>.
     */
    @JsonProperty(CREATION_DATE_PROPERTY)
    private Long creationDate;

    /**
     * The name of the user who last modified the architecture element. May be <code>null</code>.
     */
    @JsonProperty(LAST_MODIFIED_BY_PROPERTY)
    private @Nullable String lastModifiedBy;

    /**
     * The time at which the architecture element was last modified. May be <code>null</code>.
     */
    @JsonProperty(MODIFICATION_DATE_PROPERTY)
    private Long modificationDate;

    /**
     * Creator used by Jackson; any of the four values may be null, because absent JSON properties
     * arrive as null for the String and Long parameters.
     */
    @JsonCreator
    public ArchitectureCreationModificationInfo(@JsonProperty(CREATED_BY_PROPERTY) String createdBy, @JsonProperty(CREATION_DATE_PROPERTY) Long creationDate,
                                                @JsonProperty(LAST_MODIFIED_BY_PROPERTY) String lastModifiedBy, @JsonProperty(MODIFICATION_DATE_PROPERTY) Long modificationDate) {
        this.createdBy = createdBy;
        this.creationDate = creationDate;
        this.lastModifiedBy = lastModifiedBy;
        this.modificationDate = modificationDate;
    }

    /**
     * Constructor, only sets last modification info.
     */
    public ArchitectureCreationModificationInfo(Long modificationDate, String lastModifiedBy) {
        // Creation fields stay null here, so the result equals a creation-only instance only when
        // both sides carry no creation data.
        this.lastModifiedBy = lastModifiedBy;
        this.modificationDate = modificationDate;
    }

    /**
     * Constructor, only sets creation info
     */
    public ArchitectureCreationModificationInfo(String createdBy, Long creationDate) {
        // Modification fields stay null here; a later setLastModifiedBy or setModificationDate
        // call can fill them in on the same instance.
        this.createdBy = createdBy;
        this.creationDate = creationDate;
    }

    /**
     * Returns a new instance with creation info set.
     */
    public static ArchitectureCreationModificationInfo createCreationInfo(String creator, Long creationDate) {
        // Delegates to the (String, Long) constructor, which sets creation info only.
        return new ArchitectureCreationModificationInfo(creator, creationDate);
    }

    /**
     * Returns a new instance with modification info set.
     */
    public static ArchitectureCreationModificationInfo createModificationInfo(String lastModifiedBy,
                                                                             Long modificationDate) {
        // The parameter order is the reverse of the constructor's, date first and then the user,
        // so the two constructors with (String, Long) and (Long, String) are told apart by type;
        // swapping them would call the wrong constructor.
        return new ArchitectureCreationModificationInfo(modificationDate, lastModifiedBy);
    }

    /** Returns the creator. */
    public String getCreatedBy() {
        return createdBy;
    }

    /** Sets the creator. */
    public void setCreatedBy(String creator) {
        this.createdBy = creator;
    }

    /** Returns the creation date. */
    public Long getCreationDate() {
        return creationDate;
    }

    /**
     * Accepts null to clear the creation date; the dates are boxed Long rather than long so that
     * "not set" can be told apart from 0.
     */
    public void setCreationDate(Long creationDate) {
        this.creationDate = creationDate;
    }

    /** Returns the last modifier. */
    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    /** Sets the last modifier. */
    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    /** Returns the last modification date. */
    public Long getModificationDate() {
        return modificationDate;
    }

    public void setModificationDate(Long modificationDate) {
        this.modificationDate = modificationDate;
    }

    /**
     * All four fields take part, and null equals null, so two instances with the same partial info
     * compare equal; this must stay consistent with hashCode below.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ArchitectureCreationModificationInfo that = (ArchitectureCreationModificationInfo) o;
        return Objects.equals(createdBy, that.createdBy) &&
                Objects.equals(creationDate, that.creationDate) && Objects.equals(lastModifiedBy, that.lastModifiedBy)
                && Objects.equals(modificationDate, that.modificationDate);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal instances share a hash.
        return Objects.hash(createdBy, creationDate, lastModifiedBy, modificationDate);
    }
}
