package com.melnevo.index.findings.calculation;

import com.melnevo.index.blacklisting.FindingBlacklistInfo.IApprovalState;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EPendingExclusionOption {

	/** Include only the pending approval requests and not the resolved requests. */
	ONLY_PENDING {
		// Only requests still waiting for approval match; resolved ones, approved or not, are left
		// out.
		@Override
		public boolean isIncluded(IApprovalState approvalState) {
			return approvalState instanceof IApprovalState.Pending;
		}
	},
	/** Include only the approved findings. */
	ONLY_APPROVED {
		@Override
		public boolean isIncluded(IApprovalState approvalState) {
			// A resolved request counts only if it was approved; rejected and pending ones are
			// left out.
			return approvalState instanceof IApprovalState.IResolvedState resolvedState
					&& resolvedState.approved();
		}
	},

	/** Include both, pending approval requests and approved, resolved requests. */
	ALL {
		@Override
		public boolean isIncluded(IApprovalState approvalState) {
			return true;
		}
	};

	public abstract boolean isIncluded(IApprovalState approvalState);
}
