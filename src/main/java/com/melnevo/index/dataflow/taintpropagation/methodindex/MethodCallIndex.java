package com.melnevo.index.dataflow.taintpropagation.methodindex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.dependencies.DependencyIndexBase;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Allows retrieving a list of other methods (method identifiers) called by a
 * specific target method.
 */
@Index(name = "(dynamic)", options = { EStorageOption.COMPRESSED,
        EStorageOption.BRANCHED })
public class MethodCallIndex extends DependencyIndexBase {

	// This index and the inverse one share this class; the annotation name is "(dynamic)", and
	// these constants name the two instances.
	public static final String METHOD_CALL_INDEX_NAME = "method-calls";
	public static final String INVERSE_METHOD_CALL_INDEX_NAME = "inverse-method-calls";

	/** Constructor. */
    public MethodCallIndex(IStore store) {
		super(store);
	}

 /**
     * Retrieves a list of called methods for each of the methods stored in
     * keys. In case no value is stored for a method, the respective method call
     * list is empty.
     */
    public List<ArrayList<String>> getCalledMethods(List<String> methods) throws StorageException {
        // Result lists line up with the input methods by position; a method without a stored value
        // gets an empty list instead of null.
        return CollectionUtils.map(getValues(methods), valueListForMethod -> {
            if (valueListForMethod != null) {
                return new ArrayList<>(valueListForMethod);
            }
            return new ArrayList<>();
        });
   }

}
