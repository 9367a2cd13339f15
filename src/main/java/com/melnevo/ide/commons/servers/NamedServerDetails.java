package com.melnevo.ide.commons.servers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.engine.service.shared.client.ServerDetails;

/**
 * The details of a Melnevo server together with the name under which the user configured it in the plug-in. The
 * name identifies the server within the plug-in (e.g. in the project settings).
 */
public class NamedServerDetails extends ServerDetails {

	/** JSON/XML property of {@link #symbolicName}. */
	private static final String SYMBOLIC_NAME_PROPERTY = "symbolicName";

	/** The name of the server in the plug-in. */
	@JsonProperty(SYMBOLIC_NAME_PROPERTY)
	private final String symbolicName;

	/** Constructor. */
	@JsonCreator
	public NamedServerDetails(@JsonProperty(SYMBOLIC_NAME_PROPERTY) String symbolicName,
			@JsonProperty("url") String url, @JsonProperty("username") String username,
			@JsonProperty("password") String password) {
		super(url, username, password);
		this.symbolicName = symbolicName;
	}

	/** Returns the name of the server in the plug-in. */
	public String getSymbolicName() {
		return symbolicName;
	}

	/** Serializes the given server details to XML (including the passwords). */
	public static String serialize(List<NamedServerDetails> servers) {
		return XmlSerializationUtils.serializeToXML(new ArrayList<>(servers));
	}

	/** Reads server details from XML written by {@link #serialize(List)}. */
	public static List<NamedServerDetails> deserialize(String serversXml) throws IOException {
		List<NamedServerDetails> servers = XmlSerializationUtils.deserializeFromXML(serversXml,
				TypeFactory.defaultInstance().constructCollectionType(List.class, NamedServerDetails.class));
		if (servers == null) {
			return new ArrayList<>();
		}
		return servers;
	}

	/** Two server details are equal if their names and their server details are equal. */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NamedServerDetails)) {
			return false;
		}
		NamedServerDetails other = (NamedServerDetails) obj;
		return super.equals(other) && Objects.equals(symbolicName, other.symbolicName)
				&& Objects.equals(getUsername(), other.getUsername())
				&& Objects.equals(getPassword(), other.getPassword());
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), symbolicName);
	}

	@Override
	public String toString() {
		return symbolicName + " (" + super.toString() + ")";
	}
}
