package org.solmerio.engine.persistence.store;

/** Decorator helper interface for storage system providers. */
public interface IStorageSystemProviderDecorator {

	/** Decorate a storage system provider. */
	IStorageSystemProvider decorate(IStorageSystemProvider toDecorate);

}
