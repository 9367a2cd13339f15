package com.melnevo.index.issues;

import org.solmerio.engine.index.configuration.model.ConnectorValidationException;

/** The bug tracker manager proxy implements this interface. */
public interface IExternalToolLinkRoleResolverProvider {

	/** @return the {@link IExternalToolLinkRoleResolver} for the issue connector */
	IExternalToolLinkRoleResolver getLinkRoleResolver() throws ConnectorValidationException;

}
