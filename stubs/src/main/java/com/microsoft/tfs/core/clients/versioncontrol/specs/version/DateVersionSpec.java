// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

import java.util.Calendar;

/** The version at a point in time. */
public class DateVersionSpec extends VersionSpec {

	private final Calendar date;

	/** Constructor. */
	public DateVersionSpec(Calendar date) {
		this.date = date;
	}
}