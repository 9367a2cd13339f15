package org.solmerio.engine.index.configuration.project;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.function.Function;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.AccountCredentialsOptionDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class for validating and loading {@link ConnectorConfiguration}s.
 */
public class ConnectorUtils {

	/**
	 * Connector option identifier for specifying the generate account identifier.
	 */
	public static final String ACCOUNT_IDENTIFIER = "Account";

	/**
	 * Loads the relevant {@link ConnectorDescriptorBase} for a given
	 * {@link ConnectorConfiguration} and applies the configured option values to
	 * it. Additionally validates it and throws a {@link ProjectConfigurationException}
	 * in case the validation fails.
	 */
	public static ConnectorDescriptorBase loadAndValidateConnector(ConnectorConfiguration connector,
			ConfigurationInitializationContext context, String projectId) throws ProjectConfigurationException {
		ConnectorDescriptorBase connectorDescriptor = loadConnector(connector, context, projectId);
		// Validation runs after loading, so it sees the applied option values and a descriptor on
		// which init has already run.
		validateConnector(connectorDescriptor);

		return connectorDescriptor;
	}

	/**
	 * Validates the given {@link ConnectorDescriptorBase}.
	 */
	public static void validateConnector(ConnectorDescriptorBase descriptor) throws ProjectConfigurationException {
		try {
			descriptor.validate();
		} catch (ConnectorValidationException connectorValidationException) {
			throw new ProjectConfigurationException(
					"Could not validate connector '" + descriptor.getName() + "': " + connectorValidationException.getMessage(),
					connectorValidationException);
		}
	}

	/**
	 * Loads the relevant {@link ConnectorDescriptorBase} for a given
	 * {@link ConnectorConfiguration} and applies the configured option values to
	 * it.
	 */
	public static ConnectorDescriptorBase loadConnector(ConnectorConfiguration connector,
			ConfigurationInitializationContext context, String projectId) throws ProjectConfigurationException {
		ConnectorDescriptorBase descriptor = createConnectorDescriptor(connector, projectId);
		try {
			// Options must be applied before init below, so that init sees the configured values.
			// The credentials index is opened here because account options may generate
			// credentials from it while being applied.
			applyConnectorOptions(connector, descriptor,
					context.getGlobalStorageSystem().openGlobalIndex(ExternalCredentialsIndex.class, null));
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
		descriptor.init(context);
		return descriptor;
	}

	private static ConnectorDescriptorBase createConnectorDescriptor(ConnectorConfiguration connector, String projectId)
			throws ProjectConfigurationException {
		ConnectorDescriptorBase descriptor = ConfigRegistry.getInstance()
				.createConnectorDescriptor(connector.getType());
		if (descriptor == null) {
			throw new ProjectConfigurationException("No connector of type " + connector.getType()
					+ " registered. Please ensure that Melnevo has a valid license including this connector type.");
		}
		// A null project id leaves whatever project id the new descriptor already has.
		if (projectId != null) {
			descriptor.setProjectId(projectId);
		}
		return descriptor;
	}

	private static void applyConnectorOptions(ConnectorConfiguration connector, ConnectorDescriptorBase descriptor,
			ExternalCredentialsIndex externalCredentialsIndex) throws ProjectConfigurationException {
		// One unknown option name aborts the whole load. Options set before it stay on the
		// discarded descriptor only.
		for (String optionName : connector.getOptionNames()) {
			ConfigOptionDescriptorBase option = descriptor.getOptionByName(optionName);
			if (option == null) {
				throw new ProjectConfigurationException(
						"Unknown option for connector " + connector.getIdentifier() + ": " + optionName);
			}
			if (option instanceof AccountCredentialsOptionDescriptor) {
				// This runs before setValue below, so any change it makes to the connector's
				// ACCOUNT_IDENTIFIER option is made before this option's value is read.
				generateAccountCredentialsOption(optionName, connector, externalCredentialsIndex);
			}
			option.setValue(connector.getOptionValue(optionName));
		}
	}

	private static void generateAccountCredentialsOption(String optionName, ConnectorConfiguration connector,
			ExternalCredentialsIndex externalCredentialsIndex) throws ProjectConfigurationException {
		String accountIdentifier = connector.getOptionValue(optionName);
		// Without an identifier nothing is generated. The option is still set to the null value
		// afterwards.
		if (accountIdentifier == null) {
			return;
		}

		try {
			ExternalCredentials externalCredentials =
					AccountCredentials.createOptionsFromAutoGenerateIdentifier(accountIdentifier, externalCredentialsIndex);
			// A null result leaves the connector options unchanged.
			if (externalCredentials == null) {
				return;
			}
			connector.setOptionValue(ACCOUNT_IDENTIFIER, externalCredentials.credentialsName);
		} catch (StorageException e) {
			throw new ProjectConfigurationException("Could not generated account from identifier: " + accountIdentifier, e);
		}
	}

	/**
	 * Parse a date formatted with the {@link DateTimeFormatter#ISO_LOCAL_DATE}
	 * formatter. The date will be converted to a {@link ZonedDateTime} instance at
	 * midnight using the system timezone, which then can be converted to a
	 * timestamp using {@link ZonedDateTime#toInstant()}.
	 */
	public static Optional<ZonedDateTime> parseDate(String formattedDate) {
		try {
			return Optional.of(parseDateGetStartOfDay(formattedDate));
		} catch (DateTimeParseException e) {
			return Optional.empty();
		}
	}

	private static ZonedDateTime parseDateGetStartOfDay(String formattedDate) throws DateTimeParseException {
		// The input must have the form year-month-day. LocalDate.parse throws NullPointerException
		// on null, which the callers do not catch, so getTimestamp screens empty input first. If
		// midnight falls into a daylight-saving gap, java.time moves the result to the first valid
		// time after it.
		return LocalDate.parse(formattedDate, DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay(ZoneId.systemDefault());
	}

	/**
	 * Parse a date formatted with the {@link DateTimeFormatter#ISO_LOCAL_DATE} formatter.
	 * The date will be converted to a {@link ZonedDateTime} instance at 23:59:59
	 * using the system timezone, which then can be converted to a timestamp using
	 * {@link ZonedDateTime#toInstant()}.
	 */
	public static Optional<ZonedDateTime> parseDateGetEndOfDay(String formattedDate) {
		try {
			// Start of the next day minus one second gives the last whole second of the given day,
			// normally 23:59:59. plusDays keeps the local time, so this also holds on days with a
			// daylight-saving change.
			return Optional.of(parseDateGetStartOfDay(formattedDate).plusDays(1).minusSeconds(1));
		} catch (DateTimeParseException e) {
			return Optional.empty();
		}
	}

	/**
	 * Converts the given date string to a unix timestamp. Returns empty if the given
	 * string is empty or not a valid date in ISO format.
	 */
	public static Optional<Long> getTimestampForDate(String date) {
		return getTimestamp(date, someDate -> parseDate(someDate));
	}

	/**
	 * Converts the given "end" date string to a unix timestamp. Returns empty if the
	 * given string is empty or not a valid date in ISO format.
	 */
	public static Optional<Long> getTimestampForEndDate(String date) {
		return getTimestamp(date, someDate -> parseDateGetEndOfDay(someDate));
	}

	private static Optional<Long> getTimestamp(String date,
			Function<String, Optional<ZonedDateTime>> dateToTimedDateConverter) {
		if (StringUtils.isEmpty(date)) {
			return Optional.empty();
		}

		// The result is milliseconds, not seconds. For example, midnight UTC one day after the
		// epoch gives 86400000.
		return dateToTimedDateConverter.apply(date).map(zonedDateTime -> zonedDateTime.toInstant().toEpochMilli());
	}

}
