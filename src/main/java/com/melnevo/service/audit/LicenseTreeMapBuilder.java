package com.melnevo.service.audit;

import com.melnevo.index.audit.analysis.copyrightlicense.CopyrightLicenseIndex;
import com.melnevo.index.audit.analysis.copyrightlicense.ELicenseType;
import com.melnevo.index.audit.analysis.copyrightlicense.LicenseInfoElement;
import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;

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
 * A treemap builder that extends {@link MetricTreemapBuilderBase} to build a
 * treemap where the color relies on the type of the license. Licenses that are
 * explicitly named as allowed in the customer-layer are marked in grey
 * 
 */
public class LicenseTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/**
	 * Names are matched by case-sensitive substring against the license comment.
	 */
	private final Set<String> customerLicenses;
	private final CopyrightLicenseIndex licenseIndex;

	/**
	 * Creates a new metric tree map builder.
	 * 
	 * @param includePattern
	 *            pattern for elements to include in the treemap or null if all
	 *            elements should be included.
	 * @param excludePattern
	 *            pattern for elements to exclude in the treemap or null if no
	 *            elements should be excluded.
	 * @param metricDirectoryIndex
	 *            the metric directory index that provides the metric values.
	 * @param metricDirectorySchema
	 *            the schema of the metric directory index.
	 * @param areaMetricIndex
	 *            index of metric to use for determining rectangle area.
	 * @param colorMetricIndex
	 *            index of metric to use for determining rectangle color.
	 * @param colorMetricDefault
	 *            default value for elements with missing value in
	 *            colorMetricIndex.
	 * @param baseColor
	 *            base color that is used in the treemap or null if a default
	 *            base color should be used.
	 * @param customerLicenses
	 *            List of Customer Licenses.
	 * @param licenseIndex
	 *            the index that maps file paths to their respective licenses.
	 */
	protected LicenseTreeMapBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema, int areaMetricIndex,
			int colorMetricIndex, Object colorMetricDefault, Color baseColor, Set<String> customerLicenses,
			CopyrightLicenseIndex licenseIndex) {
		super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex, new MetricTreemapBuilderParameters(
				includePattern, excludePattern, colorMetricIndex, colorMetricDefault, baseColor));

		this.customerLicenses = customerLicenses;
		this.licenseIndex = licenseIndex;
	}

	/**
	 * Overridden to use the license as color metric and not the one that is
	 * provided in the metric directory index
	 */
	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) throws StorageException {
		// The metric directory may give architecture paths with a prefix, while the license index
		// is keyed by plain uniform paths; without stripping it every lookup would miss and show
		// as undefined.
		String cleanPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(entry.getUniformPath());
		LicenseInfoElement licenseInfo = licenseIndex.getValue(cleanPath);

		// The node keeps the unprefixed original path for display, and the license name acts as
		// the node label.
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex),
				determineLicenseName(licenseInfo), determineColor(licenseInfo));
	}

	/**
	 * Returns the name of the license.
	 * 
	 * @param licenseInfo
	 *            info about the file containing license identifier and comment.
	 * @return the name of the license. Or UNDEFINED if the license type cannot
	 *         be pinned down.
	 */
	private String determineLicenseName(LicenseInfoElement licenseInfo) {
		if (licenseInfo == null) {
			return ELicenseType.UNDEFINED.toString();
		}

		// A recognized license type always wins over customer licenses, so customer names are
		// consulted only for UNDEFINED entries.
		if (licenseInfo.getLicenseType() != ELicenseType.UNDEFINED) {
			return licenseInfo.getLicenseType().toString();
		}

		List<String> matchingLicenses = new ArrayList<>();
		// Set iteration order is not fixed, so with several matches, for example "A" and "B", the
		// label may read "A,B" or "B,A".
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
	 * 
	 * @param licenseInfo
	 *            info about the file containing license identifier and comment.
	 * @return the color corresponding to the file's license.
	 */
	private Color determineColor(LicenseInfoElement licenseInfo) {
		// Files without an index entry are white, which keeps them apart from files whose license
		// is present but undefined.
		if (licenseInfo == null) {
			return Color.WHITE;
		}

		if (licenseInfo.getLicenseType() != ELicenseType.UNDEFINED) {
			return licenseInfo.getLicenseType().getColor();
		}

		// This check must agree with determineLicenseName: a file shown in grey is the same file
		// labelled with customer license names.
		if (StringUtils.containsOneOf(licenseInfo.getComment(), customerLicenses)) {
			return Color.LIGHT_GRAY;
		}

		return ELicenseType.UNDEFINED.getColor();
	}

}
