package com.melnevo.core.migration;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A container for XML data of an inner payload. 
 * The XML data contains a meta version field which is used to upgrade the inner payload.
 */
public class MelnevoVersionContainer<VERSION extends Enum<VERSION> & IXmlFileVersion<?>> {
	
	/** The relevant part of the version element. */
	private static final Pattern VERSION_PARSE_PATTERN = Pattern.compile("<version.*?>(.*?)</version>");

	/** The serialized version */
	private final VERSION version;

	/** The payload */
	@Nullable
	private final Object payload;

	/** Constructor */
	private MelnevoVersionContainer(Object payload, VERSION version) {
		// The payload may be null, which replaceVersion relies on to serialize a container holding
		// only the version element.
		this.version = version;
		this.payload = payload;
	}

	/** The version */
	public VERSION getVersion() {
		return version;
	}

	/** Return the payload */
	public Object getPayload() {
		return payload;
	}

	/** Returns the xml representation of the describing version container for the given the payload. */
	public static <T, VERSION extends Enum<VERSION> & IXmlFileVersion<T>> String toXml(T payload, VERSION version,
			String... cdataAttributes) {
		return XmlSerializationUtils.serializeToXML(new MelnevoVersionContainer<>(payload, version),
				cdataAttributes);
	}

	/** Constructs a {@link HttpResult} based on the given payload and version. */
	public static <T, VERSION extends Enum<VERSION> & IXmlFileVersion<T>> HttpResult toHttpResult(
			T payload, VERSION version, Map<String, String> headers, String... cdataAttributes) {
		return new HttpResult(EMimeType.XML, toXml(payload, version, cdataAttributes), headers);
	}

	/** Parses the version from the xml. Returns null, if no version tag is found. */
	public static <VERSION extends Enum<VERSION> & IXmlFileVersion<?>> VERSION extractVersion(String xml,
			Class<VERSION> versionEnum) {
		// The pattern is non-greedy and find() stops at the first match, so only the first version
		// element counts, and it must open and close on one line since '.' does not cross line
		// breaks.
		Matcher matcher = VERSION_PARSE_PATTERN.matcher(xml);
		if (!matcher.find()) {
			return null;
		}

		// The text between the tags must equal an enum constant name exactly; surrounding
		// whitespace is not trimmed.
		return EnumUtils.valueOf(versionEnum, matcher.group(1));
	}

	/**
	 * Deserializes an object of type T wrapped in a {@link MelnevoVersionContainer} from the given XML data.
	 * 
	 * @param requiredVersion the required version after all upgrades have been applied.
	 * @param payloadReadableName A human readable, user friendly name of the expected object, used in error messages.
	 */
	public static <T, VERSION extends Enum<VERSION> & IXmlFileVersion<T>> T fromXml(byte[] xmlData,
			Class<T> expectedPayloadType, VERSION requiredVersion, String payloadReadableName)
			throws InternalServiceException {
		return fromXml(StringUtils.bytesToString(xmlData), expectedPayloadType, requiredVersion, payloadReadableName);
	}

	/**
	 * Deserializes an object of type T wrapped in a {@link MelnevoVersionContainer} from the given XML data.
	 * 
	 * @param requiredVersion the required version after all upgrades have been applied.
	 * @param payloadReadableName A human readable, user friendly name of the expected object, used in error messages.
	 * @return null, when a migration step cannot upgrade the data. 
	 */
	@SuppressWarnings("unchecked")
	public static <T, VERSION extends Enum<VERSION> & IXmlFileVersion<T>> T fromXml(String xml,
			Class<T> expectedPayloadType, VERSION requiredVersion, String payloadReadableName)
			throws InternalServiceException {
		// The enum class comes from the required version, so a stored name that is missing from
		// the current enum counts as unknown and is rejected below.
		VERSION currentVersion = extractVersion(xml, determineVersionEnum(requiredVersion));
		if (currentVersion == null) {			
			throw new InternalServiceException("No version or unknown (too new?) version in " + payloadReadableName
							+ " file. Expected version " + requiredVersion);
		}
		
		// Migration runs on the raw string before deserializing, so every step reads XML in its
		// own older layout.
		xml = migrate(xml, currentVersion, requiredVersion, payloadReadableName);
		if (xml == null) {
			// migration tool outdated, can't upgrade data
			return null;
		}
		

		MelnevoVersionContainer<VERSION> container;
		try {
			container = XmlSerializationUtils.deserializeFromXML(xml, MelnevoVersionContainer.class);
		} catch (IOException e) {
			throw new InternalServiceException(
					"Unable to parse " + payloadReadableName + " file. Data might be corrupted.", e);
		}
		if (container.getPayload() == null) {
			throw new InternalServiceException("Uploaded data contained no content!");
		}
		if (!expectedPayloadType.isInstance(container.getPayload())) {
			throw new InternalServiceException("Uploaded data contained not " + payloadReadableName + " but "
					+ container.getPayload().getClass() + "!");
		}
		// The unchecked cast is safe only because of the isInstance check just above.
		return (T) container.getPayload();
	}

	/** Determines the specific {@link Enum} class implementing the {@link IXmlFileVersion} interface. */
	@SuppressWarnings("unchecked")
	private static <VERSION> Class<VERSION> determineVersionEnum(VERSION requiredVersion) {
		Class<?> enumClass = requiredVersion.getClass();

		// A constant with its own body compiles to an anonymous subclass, so getClass() would not
		// give the enum; the enclosing class is the enum that holds the constants.
		if (!enumClass.isEnum() && enumClass.isAnonymousClass()) {
			enumClass = enumClass.getEnclosingClass();
		}

		return (Class<VERSION>) enumClass;
	}

	/**
	 * Applies necessary upgrades to the version container to obtain the required version.
	 * 
	 * @return null, when a migration step cannot upgrade the data.
	 */
	@SuppressWarnings("unchecked")
	private static <VERSION extends Enum<VERSION> & IXmlFileVersion<?>> String migrate(String xml,
			VERSION currentVersion, VERSION requiredVersion, String payloadReadableName)
					throws InternalServiceException {

		// Ordering uses ordinal(), so enum constants must be declared oldest first, and reordering
		// them changes what counts as older or newer.
		if (currentVersion.ordinal() > requiredVersion.ordinal()) {
			throw new InternalServiceException("Version of " + payloadReadableName + " is too new. Expected version "
					+ requiredVersion + " instead of " + currentVersion + "!");
		}

		VERSION[] validVersions = determineVersionEnum(currentVersion).getEnumConstants();
		// Version was older than the current version: upgrade needed
		while (currentVersion.ordinal() < requiredVersion.ordinal()) {
			// Steps run one version at a time; from ordinal 2 to 5 the migrations of constants 3,
			// 4 and 5 run, in that order, and each belongs to the version it produces.
			currentVersion = validVersions[currentVersion.ordinal() + 1];
			try {
				// The version tag is rewritten before the step's migrate runs, so the step sees
				// XML already labelled with its target version.
				xml = replaceVersion(xml, currentVersion);
				xml = currentVersion.migrate(xml);
				if (xml == null) {
					// migration tool outdated, can't upgrade data
					return null;
				}
			} catch (MigrationException e) {
				throw new InternalServiceException(e);
			}
		}
		return xml;
	}

	/** Replaces the VERSION element within the XML data */
	private static <VERSION extends Enum<VERSION> & IXmlFileVersion<?>> String replaceVersion(String xml,
			VERSION version) {
		String newVersionContainerXml = XmlSerializationUtils
				.serializeToXML(new MelnevoVersionContainer<>(null, version));
		// A freshly serialized, payload-free container yields the exact version element layout,
		// which is then copied into the data.
		Matcher newVersionMatcher = VERSION_PARSE_PATTERN.matcher(newVersionContainerXml);
		if (!newVersionMatcher.find()) {
			CCSMAssert.fail("Did not find version in container XML!");
		}
		// quoteReplacement keeps '$' or '\' in the serialized element from being read as group
		// references.
		String versionReplacement = Matcher.quoteReplacement(newVersionMatcher.group());
		return VERSION_PARSE_PATTERN.matcher(xml).replaceFirst(versionReplacement);
	}
}
