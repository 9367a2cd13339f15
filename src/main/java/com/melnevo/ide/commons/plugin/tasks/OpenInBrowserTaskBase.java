package com.melnevo.ide.commons.plugin.tasks;

import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.services.ETaskVisibility;
import com.melnevo.ide.commons.plugin.services.IWebBrowserService;
import com.melnevo.ide.commons.plugin.services.TaskBase;

import java.net.URI;
import java.util.Optional;

/**
 * Base class for tasks that open Melnevo inside a Web-Browser
 */
public abstract class OpenInBrowserTaskBase extends TaskBase {

	protected final INotificationService notificationService;

	private final IWebBrowserService webBrowser;

	public OpenInBrowserTaskBase(IServiceRegistry serviceRegistry, String label) {
		// The task is created without the first TaskBase argument and as INVISIBLE. Both services
		// are looked up once here, so the registry must already provide them at construction time.
		super(null, label, ETaskVisibility.INVISIBLE);
		this.notificationService = serviceRegistry.getService(INotificationService.class);
		this.webBrowser = serviceRegistry.getService(IWebBrowserService.class);
	}

	@Override
	protected final void run() {
		// An empty result means the subclass already handled the failure, so nothing is opened and
		// nothing further is reported here.
		Optional<URI> uri = createUri();
		if (uri.isPresent()) {
			webBrowser.open(uri.get());
		}
	}

	/**
	 * @return {@link Optional#empty()} if the task failed (e.g. if a message for the user was already emitted)
	 */
	protected abstract Optional<URI> createUri();
}
