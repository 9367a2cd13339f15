package org.solmerio.engine.service.authentication;

import org.solmerio.engine.service.shared.data.User;

/**
 * This class represents a user in the {@link AuthenticationManager}'s user
 * cache. They will be held in the cache for a certain time, then accessing
 * the {@link #isValid()} returns <code>false</code>.
 * 
 */
public class CachedUser {

    /** Caches for how long cache is considered valid? */
    private static final long CACHE_VALIDITY_SECONDS = 60;

    /** User object of this cache entry */
    private final User user;

    /** The time of the last access of this object */
    private long lastAccessTime;

    /**
     * Creates a new cached user. The last access time is set to the current
     * time.
     */
    public CachedUser(User user) {
        this.user = user;
        // Creating an entry counts as an access, so a new entry is valid for the full 60 seconds.
        lastAccessTime = System.currentTimeMillis();
    }

    /**
     * Returns <code>true</code> if and only if last the last access was
     * within the {@link #CACHE_VALIDITY_SECONDS}.
     */
    public boolean isValid() {
        // Sliding window measured from the last access(). For example, last access at t=0 ms stays
        // valid while now < 60000 ms. This check itself does not extend it.
        return (System.currentTimeMillis() - lastAccessTime) < (CACHE_VALIDITY_SECONDS * 1000);
    }

    /**
     * Returns the user object. Last access time is set to the current time.
     */
    public User access() {
        // Every read pushes expiry another 60 seconds out.
        lastAccessTime = System.currentTimeMillis();
        return user;
    }

}
