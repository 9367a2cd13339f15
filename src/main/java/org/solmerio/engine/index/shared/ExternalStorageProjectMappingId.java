/*
 * Wraps a non-empty string that identifies an external storage project mapping. Jackson writes it
 * as the bare string through the annotated field and reads it back through the annotated
 * constructor. create() makes a fresh random id, of() wraps an existing one, and equality and
 * hashing depend only on the wrapped string.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public class ExternalStorageProjectMappingId implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonValue
    private final String externalStorageProjectMappingId;

    @JsonCreator
    public ExternalStorageProjectMappingId(String externalStorageProjectMappingId) {
        // A failing check throws IllegalArgumentException, so an empty id in JSON fails while
        // deserializing rather than later.
        Preconditions.checkArgument(!StringUtils.isEmpty(externalStorageProjectMappingId),"External storage project mapping ID must not be empty");
        this.externalStorageProjectMappingId = externalStorageProjectMappingId;
    }

    public static ExternalStorageProjectMappingId create() {
        // A random UUID string is 36 characters, so the constructor check always passes here.
        return new ExternalStorageProjectMappingId(UUID.randomUUID().toString());
    }

    public static ExternalStorageProjectMappingId of(String externalStorageProjectMappingId) {
        return new ExternalStorageProjectMappingId(externalStorageProjectMappingId);
    }

    @Override
    public String toString() {
        return this.externalStorageProjectMappingId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExternalStorageProjectMappingId that = (ExternalStorageProjectMappingId) o;
        // Compares by value, so two separate of("x") calls give equal ids.
        return Objects.equals(externalStorageProjectMappingId, that.externalStorageProjectMappingId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(externalStorageProjectMappingId);
    }
}
