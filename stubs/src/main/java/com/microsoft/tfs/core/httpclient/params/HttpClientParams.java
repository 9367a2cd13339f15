// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.httpclient.params;

import java.util.HashMap;
import java.util.Map;

/** Parameters of a client. */
public class HttpClientParams {

	private final Map<String, Object> parameters = new HashMap<>();

	/** Sets a parameter. */
	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}
}
