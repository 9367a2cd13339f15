/*
 * Pairs each spec item with its issue-level and spec-item-level user resolutions in one JSON
 * record that is also exported as a TypeScript type, where the issue may be a SpecItem or a
 * ManualTestCase. The factory joins three parallel lists by index, so callers must supply them in
 * the same order.
 */
package com.melnevo.index.requirements_tracing.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.model.IssueUserResolution;
import com.melnevo.wia.SpecItem;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public record UserResolvedSpecItem(@JsonProperty("issue") @ExportAsType("SpecItem | ManualTestCase") SpecItem issue,
								   @JsonProperty("issueUserResolution") IssueUserResolution issueUserResolution,
								   @JsonProperty("specItemUserResolution") SpecItemUserResolution specItemUserResolution) {

	public static List<UserResolvedSpecItem> of(
			List<? extends SpecItem> specItems,
			List<IssueUserResolution> issueUserResolutions,
			List<SpecItemUserResolution> specItemUserResolutions
	) {
		// The sizes are checked first. A longer spec item list would run past the end of the
		// resolution lists, and a shorter one would silently drop trailing resolutions.
		CCSMAssert.isTrue(specItems.size() == issueUserResolutions.size() && issueUserResolutions.size() == specItemUserResolutions.size(),
				"list of issues and associated resolutions need to be of the same size");

		List<UserResolvedSpecItem> resolvedSpecItems = new ArrayList<>();

		for (int i = 0; i < specItems.size(); i++) {
			// Joins the entries at index i, so the third spec item is combined with the third
			// entry of each resolution list.
			resolvedSpecItems.add(new UserResolvedSpecItem(specItems.get(i), issueUserResolutions.get(i), specItemUserResolutions.get(i)));
		}

		return resolvedSpecItems;
	}
}
