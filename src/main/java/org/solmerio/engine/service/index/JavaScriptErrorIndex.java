/*
 * Declares a compressed global log index, named by INDEX_NAME, that stores JavaScript error logs
 * as short and detailed entries through LogIndexBase. JS_LOG_LEVEL exposes ERROR as the level it
 * collects.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * An index that collects JavaScript errors.
 */
@Index(name = JavaScriptErrorIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class JavaScriptErrorIndex extends LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>
		implements IGlobalIndex {

	/** The log level that this collects. */
	public static final ELogLevel JS_LOG_LEVEL = ELogLevel.ERROR;

	/** Name of this index. */
	public static final String INDEX_NAME = "javascript-error-index";

	/** Constructor. */
	public JavaScriptErrorIndex(IStore store) {
		// The store goes straight to LogIndexBase; this class keeps no state of its own.
		super(store);
	}
}
