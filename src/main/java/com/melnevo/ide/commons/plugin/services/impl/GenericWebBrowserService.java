package com.melnevo.ide.commons.plugin.services.impl;

import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.services.IWebBrowserService;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * Opens web pages with the system's default browser through {@link Desktop}. Where no browser can be started (e.g.
 * a headless system), the user is told the address to open instead.
 */
public class GenericWebBrowserService implements IWebBrowserService {

	/** Receives the failures. */
	private final INotificationService notificationService;

	/** Constructor. */
	public GenericWebBrowserService(INotificationService notificationService) {
		this.notificationService = notificationService;
	}

	@Override
	public void open(URI uri) {
		notificationService.info("Opening in browser: " + uri);
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			notificationService.reportUserFriendlyWarning("No web browser available. Please open " + uri);
			return;
		}
		try {
			Desktop.getDesktop().browse(uri);
		} catch (IOException | UnsupportedOperationException | SecurityException e) {
			notificationService.error("Could not open " + uri + " in the browser", e);
			notificationService.reportUserFriendlyError("Could not open the web browser. Please open " + uri);
		}
	}
}
