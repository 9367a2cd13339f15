package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.option.CheckOptionWrapper;

/** An instance of a check together with its {@link CheckInfo}. */
public class CheckInstance {

	/** The description of the check. */
	private final CheckInfo checkInfo;

	/** The check. */
	private final CheckImplementationBase check;

	/** Constructor; creates the check. */
	public CheckInstance(CheckInfo checkInfo) throws CheckException {
		this.checkInfo = checkInfo;
		this.check = checkInfo.createCheck();
	}

	/** Returns the description of the check. */
	public CheckInfo getCheckInfo() {
		return checkInfo;
	}

	/**
	 * Sets the option with the given name to the given value.
	 *
	 * @throws CheckException
	 *             if the check has no such option or the value has the wrong
	 *             type.
	 */
	public void setOption(String optionName, Object value) throws CheckException {
		CheckOptionWrapper<?> option = checkInfo.getOptions().get(optionName);
		if (option == null) {
			throw new CheckException("Check '" + checkInfo.getName() + "' has no option '" + optionName + "'");
		}
		option.setValue(check, value);
	}

	/** Initializes the check; call after the options are set. */
	public void initialize() throws CheckException {
		check.initialize();
	}

	/** Sets the context the check reads from and reports to. */
	public void setContext(ICheckContext context) {
		check.setContext(context);
	}

	/** Executes the check on the element of its context. */
	public void execute() throws CheckException {
		check.execute();
	}
}
