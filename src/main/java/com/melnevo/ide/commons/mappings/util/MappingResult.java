/*
 * Wraps the outcome of mapping a resource as exactly one of two values: a failure reason or a
 * mapped resource. The static factories pass null for the unused slot, and the private constructor
 * rejects any pair where both or neither are null. Callers inspect the result through the Optional
 * getters or isSuccessful.
 */
package com.melnevo.ide.commons.mappings.util;

import com.google.common.base.Preconditions;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.mappings.MappedResource;

import java.util.Objects;
import java.util.Optional;

/**
 * Holds either a successfully mapped resource, or the reason why a resource
 * could not be mapped to Melnevo.
 */
public final class MappingResult {

    private final EMappingFailure mappingFailure;
    private final MappedResource mappedResource;

    public static MappingResult success(MappedResource mappedResource) {
        return new MappingResult(null, mappedResource);
    }

    public static MappingResult failure(EMappingFailure mappingFailure) {
        return new MappingResult(mappingFailure, null);
    }

    private MappingResult(EMappingFailure mappingFailure, MappedResource mappedResource) {
        // The check passes only when exactly one argument is null, so failure(null) or
        // success(null) leaves both null and throws IllegalArgumentException.
        Preconditions.checkArgument((mappingFailure == null) == (mappedResource != null),
                "Only one argument may be null");
        this.mappingFailure = mappingFailure;
        this.mappedResource = mappedResource;
    }

    public Optional<EMappingFailure> getMappingFailure() {
        return Optional.ofNullable(mappingFailure);
    }

    public Optional<MappedResource> getMappedResource() {
        return Optional.ofNullable(mappedResource);
    }

    /**
     * Success is judged by the mapped resource alone; by the constructor's rule the failure is
     * then always empty.
     */
    public boolean isSuccessful() {
        return getMappedResource().isPresent();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        MappingResult that = (MappingResult) other;
        return Objects.equals(mappingFailure, that.mappingFailure) && Objects.equals(mappedResource, that.mappedResource);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mappingFailure, mappedResource);
    }

    @Override
    public String toString() {
        return ToStringHelpers.toReflectiveStringHelper(this).toString();
    }
}
