/*
 * Declares the SAP system connection option, holding only the system ID as a public field mapped
 * to JSON as sapSystemId.
 */
package com.melnevo.index.sap;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/**
 * This is the option for the SAP system connection
 */
@OptionCategory(category = EOptionCategory.SAP, orderingHint = 500)
public class SAPSystemOption implements IOption {

	private static final long serialVersionUID = 1;

	public static final String OPTION_NAME = "sap.system";
	public static final String OPTION_DESCRIPTION = "SAP System Connection";

	/**
	 * Defaults to null, and validate never rejects a value, so null or any string is accepted.
	 */
	@OptionFieldDescription(description = "The ID of the SAP system")
	@JsonProperty("sapSystemId")
	public String sapSystemId = null;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Currently, no validations needed
		return null;
	}

}
