package org.solmerio.lib.commons.html;

/**
 * Base class of the managers of the CSS declarations of the pages written with an {@link HTMLWriter}.
 */
public abstract class CSSManagerBase {
}
