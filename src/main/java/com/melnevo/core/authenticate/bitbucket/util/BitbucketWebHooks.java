/*
 * Jackson mapping for a list of webhooks and for single webhook entries, each with a name, a URL,
 * the names of its subscribed events and an active flag. WebHook is built through an annotated
 * constructor. The same class can therefore be read from a response, or made in code and
 * serialized under those four keys.
 */
package com.melnevo.core.authenticate.bitbucket.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Bitbucket webhook class */
public class BitbucketWebHooks {

	public static class WebHooks {
		@JsonProperty(value = "values")
		private WebHook[] values;

		public WebHook[] getValues() {
			return values;
		}
	}

	public static class WebHook {
		private static final String NAME_PROPERTY = "name";
		private static final String URL_PROPERTY = "url";
		private static final String EVENTS_PROPERTY = "events";
		private static final String ACTIVE_PROPERTY = "active";

		@JsonProperty(value = NAME_PROPERTY)
		private String name;
		@JsonProperty(value = URL_PROPERTY)
		private String url;
		@JsonProperty(value = EVENTS_PROPERTY)
		private String[] events;
		@JsonProperty(value = ACTIVE_PROPERTY)
		private boolean active;

		/**
		 * The fields and the constructor parameters share the property constants, so reading and
		 * writing use the same keys. A missing active flag reads as false.
		 */
		@JsonCreator
		public WebHook(@JsonProperty(NAME_PROPERTY) String name, @JsonProperty(URL_PROPERTY) String url,
				@JsonProperty(EVENTS_PROPERTY) String[] events, @JsonProperty(ACTIVE_PROPERTY) boolean active) {
			this.name = name;
			this.url = url;
			this.events = events;
			this.active = active;
		}

		public String getUrl() {
			return url;
		}

		/**
		 * Returns the stored array itself, so a caller that changes its elements changes this
		 * webhook.
		 */
		public String[] getEvents() {
			return events;
		}

		public boolean isActive() {
			return active;
		}
	}

}
