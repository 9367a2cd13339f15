package com.melnevo.index.quality_report;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Index of the images shown on the image slides of quality reports, stored as raw bytes under
 * their image IDs (the IDs the image slides' parameters reference).
 */
@Index(name = ImageSlideIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.ENCRYPTED })
public class ImageSlideIndex extends IndexBase implements IGlobalIndex {

	/** Name of the index. */
	protected static final String INDEX_NAME = "image-slide-index";

	/** Constructor. */
	public ImageSlideIndex(IStore store) {
		super(store);
	}

	/** Returns the image with the given ID or <code>null</code> if there is none. */
	public byte[] getSlideImage(String imageId) throws StorageException {
		return store.getWithString(imageId);
	}

	/** Stores the image under the given ID, replacing an image stored under that ID before. */
	public void storeSlideImage(String imageId, byte[] image) throws StorageException {
		store.putWithString(imageId, image);
	}

	/** Returns the IDs of all stored images. */
	public List<String> getAllImageIds() throws StorageException {
		return StorageUtils.listStringKeys(store);
	}

	/** Removes the images with the given IDs; IDs without an image are ignored. */
	public void removeImages(Set<String> imageIds) throws StorageException {
		store.removeWithStrings(new ArrayList<>(imageIds));
	}
}
