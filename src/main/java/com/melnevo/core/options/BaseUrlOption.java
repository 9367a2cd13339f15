package com.melnevo.core.options;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An option holding the base URL under which the server's Melnevo instance is reachable. The value is used to
 * construct links to Melnevo.
 */
@OptionCategory(category = EOptionCategory.SERVER, orderingHint = 100)
public class BaseUrlOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Supported protocols */
	private static final Set<String> SUPPORTED_PROTOCOLS = new HashSet<>(Arrays.asList("http", "https"));

	/** The name of this option. */
	public static final String OPTION_NAME = "baseurl";

	/** The description of this option. */
	public static final String OPTION_DESCRIPTION = "Melnevo instance base URL";

	/** The base URL under which the Melnevo web interface is reachable. */
	@JsonProperty("baseUrl")
	@OptionFieldDescription(description = "The base URL of the Melnevo instance. The value is used to provide links to Melnevo "
			+ "in, for example, notification emails and exported files.")
	public String baseUrl = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// An empty base URL is allowed and means "not configured". getBaseUrl then returns null
		// for it instead of a link prefix.
		if (StringUtils.isEmpty(baseUrl)) {
			return null;
		}

		// The URL constructor only parses the string and does not contact the server. It throws
		// MalformedURLException for unknown protocols and syntax errors, which is caught below.
		try {
			URL url = new URL(baseUrl);
			if (SUPPORTED_PROTOCOLS.contains(url.getProtocol().toLowerCase())) {
				return null;
			}
			return "Protocol " + url.getProtocol() + " for base URL not supported!";
		} catch (MalformedURLException e) {
			return "Invalid base URL: " + e.getMessage();
		}
	}

	/**
	 * Convenience method to open option index and get base URL from it.
	 */
	public static String getBaseUrl(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
		return getBaseUrl(optionIndex);
	}

	/**
	 * Convenience method to get the base URL option from the given option index. Returns <code>null</code> if no option
	 * is configured yet.
	 */
	public static String getBaseUrl(ServerOptionIndex optionIndex) throws StorageException {
		// The lookup uses the "server" scope and a null third argument. These must match the
		// arguments used wherever this option is stored, or the lookup returns null.
		BaseUrlOption option = ServerOptionRegistry.getInstance().getOption("server", OPTION_NAME,
				null, BaseUrlOption.class, optionIndex);
		// A missing option and an empty value are treated the same way, so callers only need to
		// handle null.
		if (option == null || StringUtils.isEmpty(option.baseUrl)) {
			return null;
		}
		return StringUtils.ensureEndsWith(option.baseUrl.trim(), "/");
	}
}
