/*
 * Stores a global, backed-up and encrypted mapping from user name to access key. Every key-taking
 * read, write, remove and prefix query lowercases its key or keys before delegating to
 * StringIndex. As a result, stored keys are always lowercase and lookups ignore case.
 */
package org.solmerio.engine.service.authentication;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class stores information of type "userName -> accessKey". User names
 * are stored in lower case.
 */
@Index(name = AccessKeyIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.ENCRYPTED })
public class AccessKeyIndex extends StringIndex implements IGlobalIndex {

    /** The index name. */
    public static final String INDEX_NAME = "access-keys";

    /** Constructor. */
    public AccessKeyIndex(IStore store) {
        super(store);
    }

    /** {@inheritDoc} */
    @Override
    public String getValue(String key) throws StorageException {
        // "Alice" and "alice" resolve to the same entry, and a null key fails in toLowerCase with
        // a NullPointerException.
        return super.getValue(key.toLowerCase());
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getValues(List<String> keys) throws StorageException {
        // The key list goes through StringUtils.lowercaseList, so each key is matched in its
        // stored lowercase form.
        return super.getValues(StringUtils.lowercaseList(keys));
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getValues(List<String> keys, boolean forceExistence) throws StorageException {
        return super.getValues(StringUtils.lowercaseList(keys), forceExistence);
    }

    /** {@inheritDoc} */
    @Override
    public void setValue(String key, String value) throws StorageException {
        // Writes go to the lowercased key, which keeps every stored key lowercase for the other
        // lowercasing methods.
        super.setValue(key.toLowerCase(), value);
    }

    /** {@inheritDoc} */
    @Override
    public void removeValue(String key) throws StorageException {
        super.removeValue(key.toLowerCase());
    }

    /** {@inheritDoc} */
    @Override
    public void setValues(PairList<String, String> values) throws StorageException {
        // Lowercased pairs go into a new PairList, so the caller's list is left unchanged.
        PairList<String, String> lowerCaseCopy = new PairList<>();
        for (int i = 0; i < values.size(); i++) {
            // Only the user name is lowercased, and the access key value is kept exactly as given.
            lowerCaseCopy.add(values.getFirst(i).toLowerCase(), values.getSecond(i));
        }
        super.setValues(lowerCaseCopy);
    }

    /** {@inheritDoc} */
    @Override
    public void removeValues(Collection<String> keys) throws StorageException {
        // Removals are lowercased the same way, so a mixed-case name still deletes its stored
        // entry.
        super.removeValues(StringUtils.lowercaseList(keys));
    }

    /** {@inheritDoc} */
    @Override
    public PairList<String, String> getEntriesStartingWith(String prefix) throws StorageException {
        // Prefixes are lowercased to match stored keys, so "Al" finds "alice", and the returned
        // keys are lowercase.
        return super.getEntriesStartingWith(prefix.toLowerCase());
    }

    /** {@inheritDoc} */
    @Override
    public PairList<String, String> getEntriesStartingWith(List<String> prefixes) throws StorageException {
        return super.getEntriesStartingWith(StringUtils.lowercaseList(prefixes));
    }

}
