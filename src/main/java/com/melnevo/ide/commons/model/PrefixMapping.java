package com.melnevo.ide.commons.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Represents the relation between a local path, which is files inside a local
 * project, and the identifier they are uploaded to in Melnevo.
 */
public final class PrefixMapping {

    /** Represents an empty mapping. */
    public static final PrefixMapping EMPTY_PREFIX_MAPPING = new PrefixMapping("", "", "");

    /**
     * Empty unless built from a ProjectMapping or given explicitly.
     */
    private final String projectId;
    private final String localPrefix;
    private final String melnevoPrefix;

    /**
     * Trims both prefixes but does not strip a trailing slash, unlike the ProjectMapping
     * constructor; the project id is always empty.
     */
    public PrefixMapping(String localPrefix, String melnevoPrefix) {
        this.localPrefix = localPrefix.trim();
        this.melnevoPrefix = melnevoPrefix.trim();
        this.projectId = "";
    }

    /**
     * Stores the values as given, without trimming.
     */
    @JsonCreator
    public PrefixMapping(@JsonProperty("localPrefix") String localPrefix,
            @JsonProperty("melnevoPrefix") String melnevoPrefix, @JsonProperty("projectId") String projectId) {
        this.localPrefix = localPrefix;
        this.melnevoPrefix = melnevoPrefix;
        this.projectId = projectId;
    }

    /**
     * Creates a new {@link PrefixMapping} from an existing Melnevo
     * {@link ProjectMapping}.
     *
     * @param mapping the {@link ProjectMapping} used as basis for this mapping.
     */
    public PrefixMapping(ProjectMapping mapping) {
        // A trailing slash is removed so that stripping the prefix from a path leaves a leading
        // separator, e.g. from "src/" becomes "src".
        this.localPrefix = StringUtils.stripSuffix(mapping.from, "/");
        this.melnevoPrefix = StringUtils.stripSuffix(mapping.to, "/");
        this.projectId = mapping.projectId;
    }

    /**
     * @return the project to which this mapping is related to.
     */
    @Deprecated
    public String getProjectId() {
        return projectId;
    }

    /**
     * @return the local, file system path, relative to the root of the IDE
     * project.
     */
    public String getLocalPrefix() {
        return localPrefix;
    }

    /**
     * @return the uniform path, as used in Melnevo.
     */
    public String getMelnevoPrefix() {
        return melnevoPrefix;
    }

    /**
     * Converts a local path to the corresponding Melnevo Uniform Path, based
     * on the prefix mapping.
     */
    public UniformPath makeUniformPath(String relativePath) {
        // A leading slash is removed first so it does not block the prefix match. For example,
        // "/src/a/B.java" with local prefix "src" leaves "/a/B.java". A path not starting with the
        // prefix passes through unchanged.
        String commonPath = StringUtils.stripPrefix(StringUtils.stripPrefix(relativePath, "/"), localPrefix);
        // With no Melnevo prefix, the remainder only has its separators normalized instead of
        // being joined to a prefix.
        if (StringUtils.isEmpty(melnevoPrefix)) {
            return UniformPathCompatibilityUtil.convert(UniformPathUtils.normalizeAllSeparators(commonPath));
        }
        return UniformPathCompatibilityUtil.convert(UniformPathUtils.concatenate(melnevoPrefix, commonPath));
    }

    /**
     * Returns a serialized version of the given mappings.
     *
     * @see #deserialize(String)
     */
    public static String serialize(List<PrefixMapping> mappings) {
        return XmlSerializationUtils.serializeToXML(mappings);
    }

    /**
     * Returns the list of {@link PrefixMapping} instances based on a serialized list.
     *
     * @see #serialize(List)
     */
    public static List<PrefixMapping> deserialize(String inputXml) throws IOException {
        // The elements are read through the JSON creator of PrefixMapping.
        return XmlSerializationUtils.deserializeFromXML(inputXml,
                TypeFactory.defaultInstance().constructCollectionType(List.class, PrefixMapping.class));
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
        PrefixMapping that = (PrefixMapping) other;
        // Unlike the two-argument constructor, these fields are compared exactly, so trimmed and
        // untrimmed prefixes are not equal.
        return Objects.equals(localPrefix, that.localPrefix) && Objects.equals(projectId, that.projectId) && Objects
                .equals(melnevoPrefix, that.melnevoPrefix);
    }

    @Override
    public int hashCode() {
        return Objects.hash(localPrefix, projectId, melnevoPrefix);
    }

    @Override
    public String toString() {
        return ToStringHelpers.toReflectiveStringHelper(this).toString();
    }
}
