/*
 * Common base for per-project comparison contributions. It adds the project name to the
 * contributor name and sets up Jackson polymorphism, so a serialized contribution carries a "type"
 * name that selects the subclass when it is read back. It also builds the comparison against
 * another instance: computeComparisonResult combines what only this side has, what only the other
 * side has, and the differences, using inherited helpers. Two static helpers serve subclasses: one
 * turns an object into a JSON tree under the instance comparison view, the other collects
 * migration changes for every analysis profile of a project configuration.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.index.admin.instance_comparison.comparison.ProjectComparisonResult;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonUtils;
import com.melnevo.index.admin.instance_comparison.snapshot.MigrationChanges;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.project.tga.TestGapAnalysisComparisonContribution;
import com.melnevo.index.configuration.EAnalysisProfileVersion;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.commons.util.SerializationViews;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Each concrete subclass needs an entry here with its name, or Jackson cannot read a serialized
 * contribution of that type back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
		@JsonSubTypes.Type(value = FilePathsComparisonContribution.class, name = "FilePathsComparisonContribution"),
		@JsonSubTypes.Type(value = FindingsComparisonContribution.class, name = "FindingsComparisonContribution"),
		@JsonSubTypes.Type(value = LogErrorsComparisonContribution.class, name = "LogErrorsComparisonContribution"),
		@JsonSubTypes.Type(value = MetricsComparisonContribution.class, name = "MetricsComparisonContribution"),
		@JsonSubTypes.Type(value = RepositoryActivityComparisonContribution.class,
				name = "RepositoryActivityComparisonContribution"),
		@JsonSubTypes.Type(value = TestGapAnalysisComparisonContribution.class,
				name = "TestGapAnalysisComparisonContribution"),
		@JsonSubTypes.Type(value = ProjectConfigurationComparisonContribution.class,
				name = "ProjectConfigurationComparisonContribution"),
		@JsonSubTypes.Type(value = SpecItemComparisonContribution.class, name = "SpecItemComparisonContribution")
})
@IndexValueClass
public abstract class ProjectComparisonContributionBase extends InstanceComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	protected static final String PROJECT_PROPERTY = "project";

	protected static final String PROJECT_CONFIGURATION_PROPERTY = "projectConfiguration";

	@JsonProperty(PROJECT_PROPERTY)
	protected final String project;

	@JsonCreator
	protected ProjectComparisonContributionBase(@JsonProperty(CONTRIBUTOR_PROPERTY) String contributor,
			@JsonProperty(PROJECT_PROPERTY) String project) {
		super(contributor);
		this.project = project;
	}

	@Override
	public ProjectComparisonResult computeComparisonResult(InstanceComparisonContributionBase other,
			InstanceComparisonContributionBase.ComparisonContext context) {
		// computeOnlyInOneInstance is called with this and other in both orders, with the flag
		// true for the first call and false for the swapped one, and the pair and the diffs go
		// into one result.
		return new ProjectComparisonResult(contributor, project,
				computeOnlyInOneInstance(this, other, true, context),
				computeOnlyInOneInstance(other, this, false, context),
				computeDiffs(this, other, context));
	}

	@Override
	public final String getProject() {
		return project;
	}

	@Override
	public String toString() {
		return "Project comparison: " + project + ", " + contributor;
	}

	@Override
	public String makeContributionKey() {
		// Appending "#" and the project keeps equal contributors of different projects apart; for
		// example, a base key K becomes "K#p1" for project p1.
		return super.makeContributionKey() + "#" + project;
	}

	/**
	 * Converts the given object to an {@link ObjectNode}, using
	 * {@link SerializationViews.InstanceComparisonView}.
	 */
	protected static ObjectNode serializeObject(@Nullable Object object) throws SolmeRioException {
		// A null input gives null back despite the unannotated return type, so callers have to
		// handle null.
		if (object == null) {
			return null;
		}

		ObjectMapper objectMapper = JsonUtils.getObjectMapper();
		ObjectWriter writer = objectMapper.writerWithView(SerializationViews.InstanceComparisonView.class);
		try {
			// The object is written to a string with the view and then parsed, so only members in
			// the instance comparison view reach the tree; the cast fails unless the object
			// serializes as a JSON object.
			return (ObjectNode) objectMapper.readTree(writer.writeValueAsString(object));
		} catch (JsonProcessingException e) {
			// Jackson's checked exception is wrapped together with the class name of the object
			// that failed.
			throw new SolmeRioException("Could not serialize object of type " + object.getClass().getName(), e);
		}
	}

	/**
	 * Collects the changes caused by migrations of the analysis profiles in the given project configuration from the
	 * given (analysis profile) version on, using the given global storage system.
	 */
	protected static MigrationChanges collectMigrationChangesFor(@Nullable ObjectNode projectConfiguration,
			@Nullable String analysisProfileVersion, GlobalStorageSystem globalStorageSystem) {
		MigrationChanges migrationChanges = MigrationChanges.create();
		// A missing configuration or version yields an empty result instead of an error.
		if (projectConfiguration == null || analysisProfileVersion == null) {
			return migrationChanges;
		}

		// There is one pass per analysis profile, and the changes of each pass are merged into the
		// shared result.
		for (ObjectNode analysisProfile : InstanceComparisonUtils.getAnalysisProfilesCopeScopeAware(projectConfiguration)) {
			MigrationChanges migrationChangesForThisCodeScope =
					InstanceComparisonUtils.collectChangesCausedByMigrations(
							JsonUtils.serializeToJSON(analysisProfile),
							EAnalysisProfileVersion.valueOf(analysisProfileVersion), globalStorageSystem);
			migrationChanges.addChanges(migrationChangesForThisCodeScope);
		}
		return migrationChanges;
	}
}
