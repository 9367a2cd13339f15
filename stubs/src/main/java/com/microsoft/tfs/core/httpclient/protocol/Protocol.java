// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.httpclient.protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A protocol (scheme) with its socket factory and default port. */
public record Protocol(String scheme, ProtocolSocketFactory socketFactory, int defaultPort) {

	private static final Map<String, Protocol> PROTOCOLS = new ConcurrentHashMap<>();

	/** Registers the protocol under the ID for all clients. */
	public static void registerProtocol(String id, Protocol protocol) {
		// Never read here; SDK clients connect through registered protocols.
		PROTOCOLS.put(id, protocol);
	}
}
