package com.melnevo.service.audit;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.index.audit.analysis.copyrightlicense.ELicenseType;
import com.melnevo.index.audit.analysis.copyrightlicense.LicenseInfoElement;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Builds a {@link TreeMapNode} based on license analysis
 */
public class LicenseTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/** Summary information for the treemap */
	private FilteredTreeMapWrapper treemapWrapper;

	/** Final tree map result. */
	private TreeMapNode treemap;

	/**
	 * Looked up by the path with the architecture prefix removed; a null result means the path has
	 * no license element, which is treated as uninteresting.
	 */
	private final CopyrightLicenseIndex licenseIndex;

	/**
	 * Matched against comments as case-sensitive substrings, so an empty string in this set would
	 * match every comment.
	 */
	private final Set<String> customerLicenses;

	/**
	 * Constructor.
	 */
	protected LicenseTreeMapBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema,
			int areaMetricIndex, int colorMetricIndex, Object colorMetricDefaultValue, Color baseColor,
			Set<String> customerLicenses, CopyrightLicenseIndex licenseIndex) {
		super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex,
				new MetricTreemapBuilderParameters(includePattern, excludePattern, colorMetricIndex, colorMetricDefaultValue,
						baseColor));
		this.customerLicenses = customerLicenses;
		this.licenseIndex = licenseIndex;
	}

	/**
	 * Invokes the algorithm
	 *
	 * @param uniformPath path to a file or directory.
	 * @return the tree map wrapper containing the treemap with square nodes
	 */
	protected FilteredTreeMapWrapper getWrapper(String uniformPath) throws StorageException, TreeMapBuilderException {
		// treemapWrapper is assigned only in afterEntryPreparation, so that hook must have run for
		// this entry set before setTreemap is called here.
		treemap = buildTreeMap(uniformPath);
		treemapWrapper.setTreemap(treemap);
		return treemapWrapper;
	}

	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {
		// Throws on an empty entry list; metric index 0 of the first entry is taken as the overall
		// file count and index 1 of each counted entry as its lines.
		int overallFiles = (int) entries.get(0).getDoubleValue(0);
		int affectedLoc = 0;
		int affectedFiles = 0;

		ArrayList<String> affectedPaths = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			String cleanPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(entry.getUniformPath());
			LicenseInfoElement licenseInfo = licenseIndex.getValue(cleanPath);

			// ignore uninteresting paths
			if (licenseInfo == null || licenseInfo.getLicenseType() == ELicenseType.UNDEFINED
					|| determineColor(licenseInfo).equals(Color.LIGHT_GRAY)) {
				// Skipped entries have no element, an undefined type, or a light gray color, which
				// covers every file whose comment contains a customer license.
				continue;
			}
			affectedLoc += (int) entry.getDoubleValue(1);
			affectedPaths.add(licenseInfo.getUniformPath());
			affectedFiles++;
		}
		// affectedFiles fills both the affected file count and the last count slot; the treemap
		// passed here is replaced by getWrapper once the tree is built.
		treemapWrapper = new FilteredTreeMapWrapper(affectedPaths, treemap, overallFiles, affectedLoc, affectedFiles, affectedFiles);
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) throws StorageException {
		String cleanPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(entry.getUniformPath());
		LicenseInfoElement licenseInfo = licenseIndex.getValue(cleanPath);
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex),
				determineLicenseName(licenseInfo), determineColor(licenseInfo));
	}

	/**
	 * Determines Name of the license that a file contains if available; otherwise the undefined license type
	 */
	private String determineLicenseName(LicenseInfoElement licenseInfo) {
		// A file without a license element gets the undefined type's text, and determineColor
		// gives it white.
		if (licenseInfo == null) {
			return ELicenseType.UNDEFINED.toString();
		}

		// if there is a licenseinfo elements available for the file
		if (licenseInfo.getLicenseType() != ELicenseType.UNDEFINED) {
			return licenseInfo.getLicenseType().toString();
		}

		// in case that no predefined licenseTypeValue is provided, search pattern
		// within the comment
		List<String> matchingLicenses = new ArrayList<>();
		// Example: licenses {L1, L2} and a comment containing both yield "L1,L2", ordered by the
		// set's iteration order; only an undefined type reaches this search.
		for (String customerLicense : customerLicenses) {
			if (licenseInfo.getComment().contains(customerLicense)) {
				matchingLicenses.add(customerLicense);
			}
		}
		if (!matchingLicenses.isEmpty()) {
			return StringUtils.concat(matchingLicenses, ",");
		}

		return ELicenseType.UNDEFINED.toString();

	}

	/**
	 * Determines color based on the comment and the license type
	 */
	private Color determineColor(LicenseInfoElement licenseInfo) {
		if (licenseInfo == null) {
			return Color.WHITE;
		}
		// Checked before the license type, so a matching customer license makes a node light gray
		// even when its type is defined, while determineLicenseName still reports that type.
		if (StringUtils.containsOneOf(licenseInfo.getComment(), customerLicenses)) {
			return Color.LIGHT_GRAY;
		}
		if (licenseInfo.getLicenseType() != ELicenseType.UNDEFINED) {
			return licenseInfo.getLicenseType().getColor();
		}
		return ELicenseType.UNDEFINED.getColor();
	}
}
