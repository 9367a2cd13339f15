package com.melnevo.index.gitbridge;

/** Utility methods for importing ZIP files into Git. */
public final class ZipToGitImporterUtils {

	/** Utility class. */
	private ZipToGitImporterUtils() {
	}

	/**
	 * Builds the e-mail address of a committer from the user name and the e-mail domain. Characters of the user name
	 * that are not allowed in the local part of an address (e.g. spaces) are replaced by the given replacement, e.g.
	 * "ABAP Importer" with domain "nomail.com" and replacement "_" gives "ABAP_Importer@nomail.com".
	 */
	public static String buildEmail(String userName, String emailDomain, String replacement) {
		String localPart = userName.trim().replaceAll("[^A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+", replacement);
		return localPart + "@" + emailDomain;
	}
}
