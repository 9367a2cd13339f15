package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Comparator;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * {@link IndexFinding} enriched with a unique id and some metadata.
 */
@IndexValueClass(containedInBackup = true)
public class TrackedFinding extends IndexFinding implements Comparable<TrackedFinding> {

    private static final long serialVersionUID = 1L;

    /** Property name for {@link #id}. */
    protected static final String ID_PROPERTY = "id";
    /** Property name for {@link #birth}. */
    protected static final String BIRTH_PROPERTY = "birth";
    /** Property name for {@link #death}. */
    protected static final String DEATH_PROPERTY = "death";

    /** Name of the finding index partition this finding belongs to. */
    @JsonIgnore
    private final String findingIndexPartition;
    /** Unique (in a project) id of the finding. */
    @JsonProperty(ID_PROPERTY)
    private String id;
    /** The commit the finding was first published in. */
    @JsonProperty(BIRTH_PROPERTY)
    private final CommitDescriptor birth;

    /**
     * The commit the finding was published for the last time, or <code>null</code>
     * if the finding is still alive.
     */
    @JsonProperty(DEATH_PROPERTY)
    private @Nullable CommitDescriptor death;

    /**
     * Construct a tracked finding.
     *
     * @param finding            Raw data of the tracked finding.
     * @param id                 Id of the finding (must be unique in the project).
     * @param birthCommit        The commit the finding was first published in.
     * @param findingIndexPartition The partition the {@link TrackedFinding} will
     *                              belong to.
     */
    public TrackedFinding(IndexFinding finding, String id, CommitDescriptor birthCommit, String findingIndexPartition) {
        // Death is null, so the new finding is alive.
        this(finding, id, birthCommit, findingIndexPartition, null);
    }

    /**
     * Construct a tracked finding.
     *
     * @param finding            Raw data of the tracked finding.
     * @param id                 Id of the finding (must be unique in the project).
     * @param birthCommit        The commit the finding was first published in.
     * @param findingIndexPartition The partition the {@link TrackedFinding} will
     *                              belong to.
     * @param deathCommit        The commit the finding was published for the last
     *                           time.
     */
    public TrackedFinding(IndexFinding finding, String id, CommitDescriptor birthCommit, String findingIndexPartition,
                          CommitDescriptor deathCommit) {
        super(finding);
        this.id = id;
        birth = birthCommit;
        this.findingIndexPartition = findingIndexPartition;
        // A null deathCommit means the finding is alive; see isAlive.
        death = deathCommit;
    }

    /**
     * Copy constructor. The copy is identical to the original object.
     */
    protected TrackedFinding(TrackedFinding other) {
        super(other);
        this.id = other.id;
        this.birth = other.birth;
        this.death = other.death;
        this.findingIndexPartition = other.findingIndexPartition;
    }

    /**
     * Constructor for jackson de-serialization.
     */
    @JsonCreator
    public TrackedFinding(@JsonProperty("groupName") String groupName,
                          @JsonProperty("categoryName") String categoryName,
                          @JsonProperty("message") String message,
                          @JsonProperty("location") ElementLocation location, @JsonProperty(ID_PROPERTY) String id,
                          @JsonProperty(BIRTH_PROPERTY) CommitDescriptor birth,
                          @JsonProperty(DEATH_PROPERTY) CommitDescriptor death) {
        super(groupName, categoryName, message, location);
        this.id = id;
        this.birth = birth;
        this.death = death;
        // The partition is excluded from JSON, so deserialized findings have none. Builder.from on
        // such a finding needs withFindingIndexPartition before build, or build fails.
        findingIndexPartition = null;
    }

    /**
     * The finding id.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the finding id (e.g. once the id of a newly tracked finding is determined).
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Include the finding id in the string representation.
     */
    public String toStringWithId() {
        // For example, with id "abc" this appends " (abc)" to the inherited string form.
        return super.toString() + " (" + id + ")";
    }

    /**
     * The commit the finding was first published in.
     */
    public CommitDescriptor getBirthCommit() {
        return birth;
    }

    /**
     * The name of the partition in which the finding is located
     */
    public String getFindingIndexPartition() {
        return findingIndexPartition;
    }

    /**
     * The commit the finding was last published for.
     */
    public CommitDescriptor getDeathCommit() {
        return death;
    }

    /**
     * Sets the commit the finding was last published for. Set to null to make a
     * finding 'alive' again (e.g., if it reappears)
     */
    public void setDeathCommit(CommitDescriptor deathCommit) {
        this.death = deathCommit;
    }

    /**
     * Returns true if the finding is alive, false otherwise. A finding with death
     * == null is considered 'alive'.
     */
    public boolean isAlive() {
        return death == null;
    }

    /** {@inheritDoc} */
    @Override
    public int compareTo(TrackedFinding other) {
        // Orders by id only, in String order, so "10" sorts before "9". This matches equals, which
        // also looks only at the id.
        return this.id.compareTo(other.id);
    }

    /**
     * Returns the qualified name for this finding's group name, which consists of
     * the category name and the group name where the delimiter for the qualified
     * group name is '/'
     */
    public String getQualifiedGroupName() {
        // For example, category "Naming" and group "Methods" give "Naming/Methods".
        return this.getCategoryName() + "/" + this.getGroupName();
    }

    /**
     * Comparator that orders findings first by path and then by start and end line
     * number.
     *
     * TrackedFindings with a TextRegionLocation are sorted before TrackedFindings
     * without.
     */
    public static class TrackedFindingComparator implements Comparator<TrackedFinding> {

        /** {@inheritDoc} */
        @Override
        public int compare(TrackedFinding f1, TrackedFinding f2) {
            String p1 = f1.getLocation().getUniformPath();
            String p2 = f2.getLocation().getUniformPath();
            // Qualified name locations are sorted by their string form instead of by the uniform
            // path.
            if (f1.getLocation() instanceof QualifiedNameLocation) {
                p1 = f1.getLocation().toString();
            }
            if (f2.getLocation() instanceof QualifiedNameLocation) {
                p2 = f2.getLocation().toString();
            }
            // The path decides first. Line numbers are only looked at when paths, or qualified
            // names, are equal.
            int pathComparison = p1.compareTo(p2);
            if (pathComparison != 0) {
                return pathComparison;
            }

            if ((f1.getLocation() instanceof TextRegionLocation) && (f2.getLocation() instanceof TextRegionLocation)) {
                TextRegionLocation l1 = (TextRegionLocation) f1.getLocation();
                TextRegionLocation l2 = (TextRegionLocation) f2.getLocation();

                // Raw lines are compared, start first and end only on a tie. A region 10–20 sorts
                // before 10–25 and after 8–30.
                int startDiff = l1.getRawStartLine() - l2.getRawStartLine();
                if (startDiff == 0) {
                    return l1.getRawEndLine() - l2.getRawEndLine();
                } else {
                    return startDiff;
                }
            }

            // At this point at most one side has a text region, and that side comes first. Two
            // findings on the same path where neither has a text region compare as equal.
            if (f1.getLocation() instanceof TextRegionLocation) {
                return -1;
            } else if (f2.getLocation() instanceof TextRegionLocation) {
                return 1;
            }
            return 0;
        }

    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TrackedFinding that = (TrackedFinding) o;

        // Equality and hash use only the id. Two findings with the same id are equal whatever
        // their location, commits or partition.
        return id.equals(that.id);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /** Provides support to create {@link TrackedFinding}s. */
    public static class Builder {

        /** If this is set, the {@link TrackedFinding} uses the {@link IndexFinding} */
        private IndexFinding originalIndexFinding;

        /**
         * If this is set, the {@link TrackedFinding} uses the {@link TrackedFinding}
         */
        private TrackedFinding originalTrackedFinding;

        /** @see TrackedFinding#id */
        private String id;

        /** @see TrackedFinding#birth */
        private CommitDescriptor birthCommit;

        /** @see TrackedFinding#findingIndexPartition */
        private String findingIndexPartition;

        /** @see TrackedFinding#death */
        private CommitDescriptor deathCommit;

        /**
         * Instances come only from the static from methods.
         */
        private Builder() {
        }

        /**
         * Creates a builder based on an {@link IndexFinding}.
         */
        public static Builder from(IndexFinding indexFinding) {
            Builder builder = new Builder();
            builder.originalIndexFinding = indexFinding;
            return builder;
        }

        /**
         * Creates a builder based on an {@link TrackedFinding}. The ID, partition,
         * birth and death commit are copied.
         */
        public static Builder from(TrackedFinding trackedFinding) {
            Builder builder = new Builder();
            builder.originalTrackedFinding = trackedFinding;
            // Copying these lets a caller change just one value, for example withDeathCommit to
            // mark the finding dead, and keep the rest.
            builder.id = trackedFinding.id;
            builder.findingIndexPartition = trackedFinding.findingIndexPartition;
            builder.birthCommit = trackedFinding.birth;
            builder.deathCommit = trackedFinding.death;
            return builder;
        }

        /**
         * Sets the id of the {@link TrackedFinding}.
         *
         * @see TrackedFinding#id
         */
        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        /**
         * Sets the findingIndexPartition of the {@link TrackedFinding}.
         *
         * @see TrackedFinding#findingIndexPartition
         */
        public Builder withFindingIndexPartition(String findingIndexPartition) {
            this.findingIndexPartition = findingIndexPartition;
            return this;
        }

        /**
         * Sets the birthCommit of the {@link TrackedFinding}.
         *
         * @see TrackedFinding#birth
         */
        public Builder withBirthCommit(CommitDescriptor birthCommit) {
            this.birthCommit = birthCommit;
            return this;
        }

        /**
         * Sets the deathCommit of the {@link TrackedFinding}.
         *
         * @see TrackedFinding#death
         */
        public Builder withDeathCommit(CommitDescriptor deathCommit) {
            this.deathCommit = deathCommit;
            return this;
        }

        /** Generates a {@link TrackedFinding}. */
        public TrackedFinding build() {
            Optional<IndexFinding> indexFinding = Optional.ofNullable(originalIndexFinding);
            // The IndexFinding source wins if it is set. from(TrackedFinding) never sets it, so in
            // that case the tracked finding itself supplies the raw data.
            IndexFinding originalFinding = indexFinding.orElse(originalTrackedFinding);

            // Id, birth commit and partition are required, and a missing one throws
            // NullPointerException. The death commit may stay null, which gives an alive finding.
            Preconditions.checkNotNull(id);
            Preconditions.checkNotNull(birthCommit);
            Preconditions.checkNotNull(findingIndexPartition);

            return new TrackedFinding(originalFinding, id, birthCommit, findingIndexPartition, deathCommit);
        }
    }
}
