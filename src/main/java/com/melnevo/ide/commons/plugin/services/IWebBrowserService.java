package com.melnevo.ide.commons.plugin.services;

import com.melnevo.ide.commons.plugin.IPluginService;

import java.net.URI;

/**
 * Opens web pages in the user's browser.
 */
public interface IWebBrowserService extends IPluginService {

	/** Opens the given URI in the user's browser. */
	void open(URI uri);
}
