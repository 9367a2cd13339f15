package org.solmerio.engine.index.option;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Util class in order to deal with passwords stored in options. The passwords are not to be sent as clear text to the
 * client, but to be replaced by placeholders.
 * 
 */
public class PasswordOptionUtils {

	/** Placeholder that replaces non-empty passwords */
	private static final String PASSWORD_MASK = "#PW_PLACEHOLDER#";

	/** Masks password with a placeholder before sending them to the client. */
	public static void maskPasswords(IOption option) {
		try {
			for (Field field : getPasswordFields(option)) {
				Object value = field.get(option);
				// null and empty values stay as they are, so the client can still tell an unset
				// password from a set one.
				if (value != null && !"".equals(value)) {
					field.set(option, PASSWORD_MASK);
				}
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			CCSMAssert.fail("This is not possible as we checked access before!");
		}
	}

	/** returns the fields which are password annotated */
	private static List<Field> getPasswordFields(IOption option) {
		List<Field> result = new ArrayList<>();
		for (Field field : OptionDescriptor.getOptionFields(option.getClass())) {
			if (field.isAnnotationPresent(APasswordOption.class)) {
				result.add(field);
			}
		}
		return result;
	}

	/**
	 * De-masks the password placeholder after receiving a password from the client. If the password is at its mask
	 * level, we don't want to override a potential already configured password (which we might only have on the
	 * server side), so take the password from the existingOption (if available).
	 */
	public static void unmaskPasswords(IOption option, IOption existingOption) {
		// Without an existing option nothing is replaced, so a placeholder received from the
		// client stays as the literal password value.
		if (existingOption == null) {
			return;
		}
		// Fields are read from existingOption by the same Field objects, so both options must be
		// of the same class.
		CCSMAssert.isTrue(option.getClass() == existingOption.getClass(), "New and existing options have different class!");
		try {
			for (Field field : getPasswordFields(option)) {
				Object value = field.get(option);
				// Only the exact placeholder is restored. Any other value, including the empty
				// string, replaces the stored password.
				if (PASSWORD_MASK.equals(value)) {
					field.set(option, field.get(existingOption));
				}
			}
		} catch (IllegalArgumentException | IllegalAccessException e) {
			CCSMAssert.fail("This is not possible as we checked access before!");
		}
	}

}
