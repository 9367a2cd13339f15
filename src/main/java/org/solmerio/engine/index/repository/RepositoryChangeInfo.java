package org.solmerio.engine.index.repository;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;

/**
 * Stores the differences between a repository and another repository or a
 * previous revision of the repository.
 */
public class RepositoryChangeInfo implements Serializable {

  /** Serial version UID */
  private static final long serialVersionUID = 1L;

  /** The change type. */
  protected ERepositoryChangeType changeType;

  /**
   * Creates a new {@link RepositoryChangeInfo} object.
   * 
   * @param originPath
   *          If set, this object represents a rename or copy. In this case,
   *          {@code originPath} and {@code originCommit} represent the original
   *          location. If they are {@code null}, the element is not renamed or
   *          copied.
   * @param originCommit
   *          The commit of the element before it was changed. For simple changes
   *          like {@link ERepositoryChangeType#ADD} or
   *          {@link ERepositoryChangeType#DELETE}, this is {@code null}.
   * @param changeType
   *          The type of the change.
   */
  public RepositoryChangeInfo(String originPath, CommitDescriptor originCommit,
      ERepositoryChangeType changeType) {
    // No consistency check is made between the arguments. Note that toString decides on
    // originCommit, while the change index decides on originPath.
    this.originPath = originPath;
    this.originCommit = originCommit;
    this.changeType = changeType;
  }

  /**
   * If set, this object represents a rename or copy. In this case,
   * {@code originPath} and {@code originCommit} represent the original location.
   * If they are {@code null}, the element is not renamed or copied.
   */
  protected final String originPath;

  /**
   * The commit of the element before it was changed. For some changes like
   * {@link ERepositoryChangeType#ADD} or {@link ERepositoryChangeType#DELETE}
   * this is {@code null}.
   */
  protected final CommitDescriptor originCommit;

  /** Returns {@link #originPath}. */
  public String getOriginPath() {
    return originPath;
  }

  /** Returns {@link #originCommit}. */
  public CommitDescriptor getOriginCommit() {
    return originCommit;
  }

  /** Returns the {@link ERepositoryChangeType}. */
  public ERepositoryChangeType getChangeType() {
    return changeType;
  }

  /** Sets the {@link ERepositoryChangeType}. */
  public void setChangeType(ERepositoryChangeType changeType) {
    // changeType is the only field that can change after construction; both origin fields are
    // final.
    this.changeType = changeType;
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append(changeType);
    // Example output: "ADD" without an origin, or "<type> (origin: <path>@<commit>)" when
    // originCommit is set.
    if (originCommit != null) {
      result.append(" (origin: ");
      result.append(originPath);
      result.append('@');
      result.append(originCommit);
      result.append(')');
    }
    return result.toString();
  }
}
