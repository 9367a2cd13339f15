package com.melnevo.index.findings.calculation;

import java.util.function.Predicate;

import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Defines which blacklisted findings should be returned in the result. */
@ExportToTypeScript
public enum EBlacklistingOption {

	/**
	 * Exclude all findings which have been tolerated or marked as false positive.
	 */
	EXCLUDED(type -> type != EFindingBlacklistType.TOLERATION && type != EFindingBlacklistType.FALSE_POSITIVE),

	/**
	 * Include all findings, regardless of them being blacklisted/tolerated.
	 */
	ALL(t -> true),

	/**
	 * Include all blacklisted/tolerated findings.
	 */
	ONLY_BLACKLISTED(type -> type == EFindingBlacklistType.TOLERATION || type == EFindingBlacklistType.FALSE_POSITIVE),

	/** Only include findings which have been tolerated. */
	ONLY_TOLERATED(type -> type == EFindingBlacklistType.TOLERATION),

	/** Only include finding which have been identified as false positives. */
	ONLY_FALSE_POSITIVES(type -> type == EFindingBlacklistType.FALSE_POSITIVE);

	/**
	 * Filter of the option, deciding which blacklist types are included.
	 */
	public final Predicate<EFindingBlacklistType> filter;

	/**
	 * The filter is evaluated on a finding's blacklist type. EXCLUDED and ONLY_BLACKLISTED are
	 * exact complements over toleration and false positive, and any other blacklist type passes
	 * EXCLUDED and ALL only.
	 */
	private EBlacklistingOption(Predicate<EFindingBlacklistType> filter) {
		this.filter = filter;
	}
}
