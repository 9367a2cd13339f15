package org.solmerio.engine.persistence.index.keyed;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * A keyed object describer is responsible for (de)serializing objects to/from byte[]
 * and to map objects into multiple "searchable" keys. In an actual index the object is
 * stored as a value and each key is stored as a separate key-value pair.
 * 
 */
public interface IKeyedObjectDescriber<T> {

	/**
	 * Returns a stable, unique identifier for the given object. Clients should
	 * annotate the methods that implement this with the ID stability they can (and
	 * want to) provide. Ultimately this depends how the identifier is used.
	 * <p>
	 * As a guideline, we recommend that clients should aim to provide
	 * {@link ETransientContract#WEAK} stability at least. For most practical
	 * applications this means is that over time an identifier will refer to same
	 * data. E.g. for files you need a stable id to be able to figure out if a
	 * change from the previous execution to the current occurred. For Jira issues
	 * you should find the most stable identifier available (e.g. the Jira key
	 * instead of ID). For git commits, the sha1 is good.
	 * 
	 * @param object
	 *            the object to handle
	 * @return the unique identifier of the object.
	 */
	public String getId(T object);

	/**
	 * @param subId
	 *            The potentially relative ID.
	 * @param threadId
	 *            The thread ID.
	 * @return if subId contains a separator, this method returns subId. Otherwise,
	 *         returns "parentId" + separator + subId.
	 */
	String ensureIsAbsoluteId(String subId, String threadId);

	/**
	 * Returns the keys for this object.
	 * 
	 * For example: the properties from a Jira issue (displayed in JIRA as
	 * "key:value" pairs). The first part of the key (up to the first ':' char) is
	 * the field identifier and the rest the field value. Also see
	 * {@link BasicKey#split(String)}.
	 */
	public List<String> getKeys(T object);

	/**
	 * Returns a list of keys not managed by the keyed-object-index. This is necessary if other
	 * layers have to pass information the KeyedObjectIndex and want these 
	 * attributes to be part of the getKnownColumns() but not considered when
	 * adding keys via {@link #addFieldTypeMappings(Map)}, {@link #getKeys(Object)} or getKnownValues().
	 * For example this may be used if a WebUI attribute is added to all execution results
	 * but the protocol does not directly provide the resource -- meaning the webui attribute cannot  be added using 
	 * {@link #addFieldTypeMappings(Map)}.  
	 */
	public List<String> getUnmanagedKeys();

	/**
	 * Jira uses some fields as key:value pairs of dictionaries of dictionaries
	 * {"common-key" : { "sub-key" : "value"}}. In such cases provide a value
	 * accessor function ("sub-key") -> {@link T} -> ("value")
	 * 
	 * @param fieldName
	 *            the field to access (key part of "key:value"))
	 * @return a function to extract the value of the field with the given key.
	 */
	public Function<T, String> getValueAccessor(String fieldName);

	/**
	 * A stable comparator. A passed null value should be sorted first.
	 * <p>
	 * For complex value accessors could also use the member
	 * {@link KeyedObjectDescriberBase#describerWithNaturalOrder}.
	 * 
	 * @param fieldName
	 *            The name of the field to get a value comparator for.
	 * 
	 * @return a valueComparator
	 */
	public Comparator<T> getValueComparator(String fieldName);

	/**
	 * @param name
	 *            The name of the field to get the type for.
	 * 
	 * @return The {@link EKeyedObjectType} for the column with the given name. The
	 *         column might not exist.
	 */
	public EKeyedObjectType getType(String name);

	/** Add the given field-type mappings. Overrides any previous mappings. */
	public void addFieldTypeMappings(Map<String, EKeyedObjectType> fieldTypes);

	/**
	 * Serialize the given object to byte array. The binary result must be such that
	 * {@link #deserialize(byte[])} function can re-create the same object instance;
	 * which must be (custom) Serializable
	 * 
	 * @param object
	 *            The object to serialize.
	 * 
	 * @return a byte array representing the given object.
	 * 
	 * @throws StorageException
	 *             in case of an error.
	 */
	public byte[] serialize(T object) throws StorageException;

	/**
	 * Deserializes the given byte array to an object which was previously
	 * serialized using {@link #serialize(Object)}.
	 * 
	 * @param values
	 *            a byte array representing an object.
	 * 
	 * @return The object represented by the given byte array.
	 * 
	 * @throws StorageException
	 *             in case of an error.
	 */
	public T deserialize(byte[] values) throws StorageException;

}
