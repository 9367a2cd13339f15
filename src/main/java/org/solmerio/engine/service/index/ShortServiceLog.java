package org.solmerio.engine.service.index;

import java.io.Serializable;
import java.util.Arrays;

import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/** The short service log */
public class ShortServiceLog extends ShortLogEntryBase {

	/** Target URL. */
	private final String target;

	/** The HTTP method used in the request. */
	private final EHttpMethod httpMethod;

	/** Username. */
	private final String username;

	/** The service parameters. */
	private final String parameters;

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** Constructor */
	public ShortServiceLog(long timestamp, String target, EHttpMethod httpMethod, String username, String parameters,
			int errorCount, int warningCount) {
		// Counts and timestamp are kept by the base entry; this class adds only request details.
		super(timestamp, errorCount, warningCount);
		this.target = target;
		this.httpMethod = httpMethod;
		this.parameters = parameters;
		this.username = username;
	}

	/** Returns the target URL. */
	public String getTarget() {
		return target;
	}

	/** Returns the used HTTP method. */
	public EHttpMethod getHttpMethod() {
		return httpMethod;
	}

	/** Returns the service parameters. */
	public String getParameters() {
		return parameters;
	}

	/** Returns the username. */
	public String getUsername() {
		return username;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The order is method, target, parameters, user, which differs from the constructor order.
		return StringUtils.concat(Arrays.asList(new Serializable[] { httpMethod, target, parameters, username }));
	}

}
