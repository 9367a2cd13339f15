package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.time.LocalDate;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The value for a single pseudonym in the pseudonymization index. It contains the pseudonym salt for a user and its
 * validity date.
 */
@IndexValueClass
class UserPseudonymizationSalt implements Serializable {

	private static final long serialVersionUID = 1L;

	private final LocalDate validityDate;

	/** The user salt valid for the given {@link #validityDate}. */
	final String salt;

	/**
	 * Creates a new {@link UserPseudonymizationSalt} salt instance. The validity of a salt is defined by its date of
	 * validity.
	 *
	 * @param validityDate
	 * 			date on which the salt is valid.
	 * @param salt
	 * 			the salt for the user.
	 */
	UserPseudonymizationSalt(LocalDate validityDate, String salt) {
		this.validityDate = validityDate;
		this.salt = salt;
	}

	/** Returns true if the validity date of the salt is today. */
	boolean isValid() {
		// Uses the system default time zone, so a salt stops being valid at local midnight; salts
		// dated in the past or future are both invalid.
		return validityDate.isEqual(LocalDate.now());
	}
}
