/*
 * Identifies a method by a uniform path plus an integer id, and is used as a set element and sort
 * key in the coverage and prioritization code. Equality, hashing and ordering all use exactly
 * these two fields, so they agree with each other.
 */
package com.melnevo.index.testimpact;

import com.melnevo.commons.lang.ToStringHelpers;

import java.io.Serializable;
import java.util.Comparator;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Method id model */
@IndexValueClass
public class MethodId implements Comparable<MethodId>, Serializable {

    private static final long serialVersionUID = 1;

    private final String uniformPath;
    private final int id;

    @SuppressWarnings({"checkstyle:JavadocMethod"})
    public MethodId(String uniformPath, int id) {
        this.uniformPath = uniformPath;
        this.id = id;
    }

    /** @return the Melnevo uniform path of this method, without signature */
    public String getUniformPath() {
        return uniformPath;
    }

    /** @return the ID of the method (unique in the path) */
    public int getId() {
        return id;
    }

    @Override
    public int compareTo(MethodId that) {
        // Orders by path first, then id: ("a/B", 3) sorts before ("a/C", 1), and ("a/B", 1) before
        // ("a/B", 3); a null path throws.
        return Comparator.comparing(MethodId::getUniformPath).thenComparingInt(MethodId::getId).compare(this, that);
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that == null || getClass() != that.getClass()) {
            return false;
        }
        MethodId methodId = (MethodId) that;
        // Compares the cheap int first; a null uniformPath throws when the ids match.
        return id == methodId.id && uniformPath.equals(methodId.uniformPath);
    }

    @Override
    public int hashCode() {
        // For example, id 2 gives 62 plus the path's hash.
        return 31 * Integer.hashCode(id) + uniformPath.hashCode();
    }

    @Override
    public String toString() {
        return ToStringHelpers.toReflectiveStringHelper(this).toString();
    }
}
