// Stand-in for com.polarion.alm.ws.client.types.tracker.Module of the Polarion web-service client (not on Maven Central).
package com.polarion.alm.ws.client.types.tracker;

import com.polarion.alm.ws.client.types.Text;

/** A Polarion document (module): its ID, title and home page content. */
public class Module {

	private String id;
	private String title;
	private Text homePageContent;

	/** Creates an empty module. */
	public Module() {
	}

	/** Creates the module. */
	public Module(String id, String title, Text homePageContent) {
		this.id = id;
		this.title = title;
		this.homePageContent = homePageContent;
	}

	/** Returns the ID. */
	public String getId() {
		return id;
	}

	/** Returns the title. */
	public String getTitle() {
		return title;
	}

	/** Returns the content of the document's home page, or null. */
	public Text getHomePageContent() {
		return homePageContent;
	}
}
