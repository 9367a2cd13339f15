package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * A {@link MethodInfo} together with the location of the method it describes (uniform path and region), i.e. one
 * entry of the {@link MethodInfoIndex}. Two instances are equal if they describe the same location.
 */
public class AssociatedMethodInfo extends MethodInfo {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the file containing the method. */
	private final String uniformPath;

	/** The region of the method in its file. */
	private final OffsetBasedRegion associatedRegion;

	/** Constructor. */
	public AssociatedMethodInfo(String uniformPath, OffsetBasedRegion associatedRegion, MethodInfo methodInfo) {
		this(uniformPath, associatedRegion, methodInfo, methodInfo.getCrossAnnotationKeys());
	}

	/** Constructor with the cross-annotation keys to use instead of those of the method info. */
	private AssociatedMethodInfo(String uniformPath, OffsetBasedRegion associatedRegion, MethodInfo methodInfo,
			Set<String> crossAnnotationKeys) {
		super(methodInfo, crossAnnotationKeys);
		this.uniformPath = uniformPath;
		this.associatedRegion = associatedRegion;
	}

	/** Returns the uniform path of the file containing the method. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the region of the method in its file. */
	public OffsetBasedRegion getAssociatedRegion() {
		return associatedRegion;
	}

	/** Returns the location of the method. */
	public MethodLocation getLocation() {
		return new MethodLocation(uniformPath, associatedRegion);
	}

	/** Returns the {@link MethodInfoIndex} key of the method. */
	public String getKey() {
		return MethodInfoIndex.makeKeyFromPathAndRegion(uniformPath, associatedRegion);
	}

	/** Returns a copy of this method info with the given cross-annotation keys. */
	public AssociatedMethodInfo cloneWithCrossAnnotationKeys(Set<String> crossAnnotationKeys) {
		return new AssociatedMethodInfo(uniformPath, associatedRegion, this, crossAnnotationKeys);
	}

	/**
	 * Reads the method infos of the (non-dummy) predecessors of this method from the {@link MethodInfoIndex} of the
	 * given project storage at the respective predecessor commits. Predecessors whose method info is not found are
	 * left out.
	 */
	public List<AssociatedMethodInfo> calculatePredecessors(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		List<AssociatedMethodInfo> predecessors = new ArrayList<>();
		for (Pair<CommitDescriptor, String> predecessor : getPredecessorCommitsWithKeys()) {
			CommitDescriptor commit = predecessor.getFirst();
			String key = predecessor.getSecond();
			if (key == null || isDummyCommit(commit)) {
				continue;
			}
			MethodInfoIndex index = projectStorageSystem.openProjectIndex(MethodInfoIndex.class,
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			AssociatedMethodInfo predecessorInfo = index.getAssociatedMethodInfo(MethodInfoIndex.getUniformPath(key),
					MethodInfoIndex.getRegion(key));
			if (predecessorInfo != null) {
				predecessors.add(predecessorInfo);
			}
		}
		return predecessors;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AssociatedMethodInfo)) {
			return false;
		}
		AssociatedMethodInfo other = (AssociatedMethodInfo) obj;
		return uniformPath.equals(other.uniformPath) && associatedRegion.equals(other.associatedRegion);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uniformPath, associatedRegion);
	}

	@Override
	public String toString() {
		return uniformPath + associatedRegion + ": " + super.toString();
	}
}
