package com.melnevo.index.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.io.Serializable;
import java.util.Optional;
import java.util.StringJoiner;

import org.solmerio.engine.service.shared.ServiceUtils;

/**
 * Describes a finding type reported by an external analysis tool: its type id (as used in the
 * uploaded reports), its readable name, a description and its default enablement.
 */
public class ExternalFindingsDescription implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the type id property. */
	private static final String TYPE_ID_PROPERTY = "typeId";

	/** Name of the name property. */
	private static final String NAME_PROPERTY = "name";

	/** Name of the description property. */
	private static final String DESCRIPTION_PROPERTY = "description";

	/** Name of the enablement property. */
	private static final String ENABLEMENT_PROPERTY = "enablement";

	/** The id of the finding type. */
	@JsonProperty(TYPE_ID_PROPERTY)
	private final String typeId;

	/** The readable name of the finding type. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** The description of the finding type. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private final String description;

	/** The default enablement of the findings of this type. */
	@JsonProperty(ENABLEMENT_PROPERTY)
	private final EFindingEnablement enablement;

	/** Constructor. */
	@JsonCreator
	public ExternalFindingsDescription(@JsonProperty(TYPE_ID_PROPERTY) String typeId,
			@JsonProperty(NAME_PROPERTY) String name, @JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(ENABLEMENT_PROPERTY) EFindingEnablement enablement) {
		this.typeId = typeId;
		this.name = name;
		this.description = description;
		this.enablement = enablement;
	}

	/** Returns the id of the finding type. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the readable name of the finding type. */
	public String getName() {
		return name;
	}

	/** Returns the description of the finding type. */
	public String getDescription() {
		return description;
	}

	/** Returns the default enablement (yellow if none is given). */
	public EFindingEnablement getEnablement() {
		if (enablement == null) {
			return EFindingEnablement.YELLOW;
		}
		return enablement;
	}

	/** Returns an error message if the type id or the name contains invalid characters. */
	public Optional<String> validateIdentifiers() {
		StringJoiner errorMessageJoiner = new StringJoiner(", ");
		ServiceUtils.getErrorMessageForInvalidIdentifiers(typeId, "Type id").ifPresent(errorMessageJoiner::add);
		ServiceUtils.getErrorMessageForInvalidIdentifiers(name, "Name").ifPresent(errorMessageJoiner::add);
		if (errorMessageJoiner.length() > 0) {
			return Optional.of(errorMessageJoiner.toString());
		}
		return Optional.empty();
	}
}
