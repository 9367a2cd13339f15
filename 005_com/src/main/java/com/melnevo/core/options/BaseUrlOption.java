/*
 * Holds the server-wide base URL setting, checks that a non-empty value parses as an http or https
 * URL, and reads the stored value back from the server option index. validate returns null when
 * the value is acceptable and an error message otherwise. The getBaseUrl overload that takes a
 * storage system opens the option index and delegates to the overload that takes the index, which
 * looks the option up under the "server" scope and normalizes the stored text.
 */
package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Melnevo base URL option. */
@AOptionCategory(category = EOptionCategory.SERVER, orderingHint = 100)
public class BaseUrlOption implements IOption {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The supported protocols. */
	private static final Set<String> SUPPORTED_PROTOCOLS = new HashSet<>(Arrays.asList("http", "https"));

	/** The option name. */
	public static final String OPTION_NAME = "baseurl";

	/** The option description. */
	public static final String OPTION_DESCRIPTION = "Melnevo instance base URL";

	/** Server base URL. */
	@JsonProperty("baseUrl")
	@AOptionFieldDescription(description = "The base URL of the Melnevo instance. The value is used to provide links to Melnevo in, for example, notification emails and exported files.")
	public String baseUrl = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// An empty value passes validation, meaning no base URL is configured.
		if (StringUtils.isEmpty(baseUrl)) {
			return null;
		}
		try {
			URL url = new URL(baseUrl);
			if (SUPPORTED_PROTOCOLS.contains(url.getProtocol().toLowerCase())) {
				return null;
			}
			return "Protocol " + url.getProtocol() + " for base URL not supported!";
		} catch (MalformedURLException e) {
			// A value without a scheme, such as "host/path", throws MalformedURLException, and its
			// message is included in the error.
			return "Invalid base URL: " + e.getMessage();
		}
	}

	/** Convenience method for accessing the base URL. */
	public static String getBaseUrl(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
		return getBaseUrl(optionIndex);
	}

	/** Convenience method for accessing the base URL. */
	public static String getBaseUrl(ServerOptionIndex optionIndex) throws StorageException {
		BaseUrlOption option = ServerOptionRegistry.getInstance().getOption("server", OPTION_NAME, null,
				BaseUrlOption.class, optionIndex);
		// Null is returned both when the option is absent and when it is stored empty, so callers
		// cannot tell these cases apart.
		if (option == null || StringUtils.isEmpty(option.baseUrl)) {
			return null;
		}
		// Trimming happens before the trailing "/" is ensured, so surrounding spaces never end up
		// next to the slash.
		return StringUtils.ensureEndsWith(option.baseUrl.trim(), "/");
	}

}
