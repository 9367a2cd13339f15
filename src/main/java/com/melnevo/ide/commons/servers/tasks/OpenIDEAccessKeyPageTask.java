package com.melnevo.ide.commons.servers.tasks;

import com.melnevo.ide.commons.plugin.IServiceRegistry;
import com.melnevo.ide.commons.plugin.tasks.OpenInBrowserTaskBase;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Optional;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Opens the page of a Melnevo server on which the user can create the IDE access key that the plug-in uses as
 * password.
 */
public class OpenIDEAccessKeyPageTask extends OpenInBrowserTaskBase {

	/** The page of the user's access keys, relative to the server URL. */
	private static final String ACCESS_KEY_PAGE = "user.html#access-key";

	/** The URL of the server. */
	private final URL serverUrl;

	/** Constructor. */
	public OpenIDEAccessKeyPageTask(IServiceRegistry serviceRegistry, URL serverUrl) {
		super(serviceRegistry, "Opening IDE access key page");
		this.serverUrl = serverUrl;
	}

	@Override
	protected Optional<URI> createUri() {
		String url = StringUtils.ensureEndsWith(serverUrl.toString(), "/") + ACCESS_KEY_PAGE;
		try {
			return Optional.of(new URI(url));
		} catch (URISyntaxException e) {
			notificationService.reportUserFriendlyError("Invalid server URL: " + serverUrl);
			return Optional.empty();
		}
	}
}
