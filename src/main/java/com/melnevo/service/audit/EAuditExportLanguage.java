package com.melnevo.service.audit;

import java.util.Locale;
import java.util.ResourceBundle;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Languages for which the audit service can generate exports.
 */
public enum EAuditExportLanguage {

	/** German */
	GERMAN(Locale.GERMAN),
	/** English */
	ENGLISH(Locale.ENGLISH);

	/** The message bundle for the audit export. */
	private final ResourceBundle auditResourceBundle;

	/** The associated locale. */
	private final Locale locale;

	/** Constructor. */
	private EAuditExportLanguage(Locale locale) {
		// The bundle is loaded once per constant when the enum class initialises, so a missing
		// bundle fails on first use of the enum.
		auditResourceBundle = ResourceBundle.getBundle(
				"com.melnevo.index.audit.services.resources.AuditExport", locale);

		CCSMAssert.isNotNull(auditResourceBundle, "Couldn't load audit resource bundle for locale '" + locale + "'.");

		this.locale = locale;
	}

	/** Returns the message for the given key. */
	public String getMessage(EAuditMessageKey auditMessageKey) {
		// Throws MissingResourceException if the bundle has no entry for the key.
		return auditResourceBundle.getString(auditMessageKey.getMessageKey());
	}

	/** Getter. */
	public Locale getLocale() {
		return locale;
	}
}
