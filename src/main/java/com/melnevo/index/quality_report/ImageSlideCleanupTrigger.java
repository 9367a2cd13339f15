/*
 * Deletes images from the image index that no image slide in any stored report references. execute
 * opens both global indexes and hands them to removeUnusedImages, which gathers the referenced
 * image ids, subtracts them from all stored image ids and removes the rest.
 */
package com.melnevo.index.quality_report;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.quality_report.slides.ImageSlide;

import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Trigger that removes all images from the {@link ImageSlideIndex} that are not referenced by any slide. */
public class ImageSlideCleanupTrigger extends MaintenanceTriggerBase {

	@Override
	public void execute() throws Exception {
		ImageSlideIndex imageSlideIndex = indexLayer.openGlobalIndex(ImageSlideIndex.class);
		QualityReportsIndex qualityReportsIndex = indexLayer.openGlobalIndex(QualityReportsIndex.class);

		removeUnusedImages(imageSlideIndex, qualityReportsIndex);
	}

	@VisibleForTesting
	static void removeUnusedImages(ImageSlideIndex imageSlideIndex, QualityReportsIndex qualityReportsIndex)
			throws StorageException {
		// Only ImageSlide instances contribute ids, and the set counts an image shared by several
		// slides once.
		Set<String> allReferencedImageIds = qualityReportsIndex.getAllEntries().extractSecondList().stream()
				.flatMap(report -> report.getSlides().stream())
				.filter(slide -> slide instanceof ImageSlide)
				.map(slide -> ((ImageSlide) slide).getSlideParameters().getImageId())
				.collect(Collectors.toSet());
		// Ids stored in the image index but absent from the referenced set, e.g. stored {a, b, c}
		// and referenced {b, d} leave {a, c} to remove.
		Set<String> allUnusedIds = CollectionUtils.differenceSet(imageSlideIndex.getAllImageIds(),
				allReferencedImageIds);
		imageSlideIndex.removeImages(allUnusedIds);
	}
}
