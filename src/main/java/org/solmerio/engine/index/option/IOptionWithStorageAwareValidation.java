package org.solmerio.engine.index.option;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An option whose validation needs access to the storage (e.g. to check references to other stored entities), in
 * addition to the plain {@link #validate()}.
 */
public interface IOptionWithStorageAwareValidation extends IOption {

	/**
	 * Checks the option against the stored data and returns an error message, or null if the option is valid.
	 */
	String validate(IStorageInfo storageInfo) throws StorageException;
}
