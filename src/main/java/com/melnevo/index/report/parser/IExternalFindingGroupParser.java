package com.melnevo.index.report.parser;

import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;

/** A report parser that contributes findings from an external tool and is aware of the project's finding group descriptions */
public interface IExternalFindingGroupParser extends IReportParser {

    /**
     * Supplies the project's group descriptions before parsing.
     */
    void setExternalFindingsGroupDescriptionIndex(ExternalFindingsGroupDescriptionIndex groupIndex);
}
