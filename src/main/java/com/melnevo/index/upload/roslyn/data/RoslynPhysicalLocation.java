package com.melnevo.index.upload.roslyn.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * The file (URI) and region of a Roslyn result location. The URI is given directly (SARIF 1) or in
 * an <code>artifactLocation</code> (SARIF 2).
 */
public class RoslynPhysicalLocation {

	/** The URI of the file (SARIF 1). */
	@JsonProperty("uri")
	private String uri;

	/** The artifact location holding the URI (SARIF 2). */
	@JsonProperty("artifactLocation")
	private Map<String, Object> artifactLocation;

	/** The region in the file. */
	@JsonProperty("region")
	private RoslynTextRegion region;

	/**
	 * Returns the full path of the file: the path of a <code>file:</code> URI (e.g.
	 * "C:/src/A.cs" for "file:///C:/src/A.cs") or the URI as given otherwise.
	 */
	public String getFullUri() {
		String fileUri = uri;
		if (fileUri == null && artifactLocation != null && artifactLocation.get("uri") != null) {
			fileUri = String.valueOf(artifactLocation.get("uri"));
		}
		if (fileUri == null) {
			return null;
		}
		if (fileUri.startsWith("file:")) {
			try {
				String path = new URI(fileUri).getPath();
				if (path.matches("^/[A-Za-z]:/.*")) {
					// Windows drive paths come as "/C:/..."
					path = path.substring(1);
				}
				return path;
			} catch (URISyntaxException e) {
				return fileUri.substring("file:".length()).replaceFirst("^/+(?=[A-Za-z]:)", "");
			}
		}
		return fileUri.replace('\\', '/');
	}

	/** Returns the region. */
	public RoslynTextRegion getRegion() {
		return region;
	}

	@Override
	public String toString() {
		return getFullUri() + " " + region;
	}
}
