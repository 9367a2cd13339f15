package org.solmerio.lib.commons.html;

import java.util.Locale;

/** The elements of HTML. {@link #toString()} and {@link #getName()} give the tag name, e.g. "div". */
public enum EHTMLElement {

	/** The &lt;a&gt; element. */
	A,

	/** The &lt;abbr&gt; element. */
	ABBR,

	/** The &lt;address&gt; element. */
	ADDRESS,

	/** The &lt;area&gt; element. */
	AREA,

	/** The &lt;article&gt; element. */
	ARTICLE,

	/** The &lt;aside&gt; element. */
	ASIDE,

	/** The &lt;audio&gt; element. */
	AUDIO,

	/** The &lt;b&gt; element. */
	B,

	/** The &lt;base&gt; element. */
	BASE,

	/** The &lt;bdi&gt; element. */
	BDI,

	/** The &lt;bdo&gt; element. */
	BDO,

	/** The &lt;blockquote&gt; element. */
	BLOCKQUOTE,

	/** The &lt;body&gt; element. */
	BODY,

	/** The &lt;br&gt; element. */
	BR,

	/** The &lt;button&gt; element. */
	BUTTON,

	/** The &lt;canvas&gt; element. */
	CANVAS,

	/** The &lt;caption&gt; element. */
	CAPTION,

	/** The &lt;cite&gt; element. */
	CITE,

	/** The &lt;code&gt; element. */
	CODE,

	/** The &lt;col&gt; element. */
	COL,

	/** The &lt;colgroup&gt; element. */
	COLGROUP,

	/** The &lt;data&gt; element. */
	DATA,

	/** The &lt;datalist&gt; element. */
	DATALIST,

	/** The &lt;dd&gt; element. */
	DD,

	/** The &lt;del&gt; element. */
	DEL,

	/** The &lt;details&gt; element. */
	DETAILS,

	/** The &lt;dfn&gt; element. */
	DFN,

	/** The &lt;dialog&gt; element. */
	DIALOG,

	/** The &lt;div&gt; element. */
	DIV,

	/** The &lt;dl&gt; element. */
	DL,

	/** The &lt;dt&gt; element. */
	DT,

	/** The &lt;em&gt; element. */
	EM,

	/** The &lt;embed&gt; element. */
	EMBED,

	/** The &lt;fieldset&gt; element. */
	FIELDSET,

	/** The &lt;figcaption&gt; element. */
	FIGCAPTION,

	/** The &lt;figure&gt; element. */
	FIGURE,

	/** The &lt;footer&gt; element. */
	FOOTER,

	/** The &lt;form&gt; element. */
	FORM,

	/** The &lt;h1&gt; element. */
	H1,

	/** The &lt;h2&gt; element. */
	H2,

	/** The &lt;h3&gt; element. */
	H3,

	/** The &lt;h4&gt; element. */
	H4,

	/** The &lt;h5&gt; element. */
	H5,

	/** The &lt;h6&gt; element. */
	H6,

	/** The &lt;head&gt; element. */
	HEAD,

	/** The &lt;header&gt; element. */
	HEADER,

	/** The &lt;hr&gt; element. */
	HR,

	/** The &lt;html&gt; element. */
	HTML,

	/** The &lt;i&gt; element. */
	I,

	/** The &lt;iframe&gt; element. */
	IFRAME,

	/** The &lt;img&gt; element. */
	IMG,

	/** The &lt;input&gt; element. */
	INPUT,

	/** The &lt;ins&gt; element. */
	INS,

	/** The &lt;kbd&gt; element. */
	KBD,

	/** The &lt;label&gt; element. */
	LABEL,

	/** The &lt;legend&gt; element. */
	LEGEND,

	/** The &lt;li&gt; element. */
	LI,

	/** The &lt;link&gt; element. */
	LINK,

	/** The &lt;main&gt; element. */
	MAIN,

	/** The &lt;map&gt; element. */
	MAP,

	/** The &lt;mark&gt; element. */
	MARK,

	/** The &lt;meta&gt; element. */
	META,

	/** The &lt;meter&gt; element. */
	METER,

	/** The &lt;nav&gt; element. */
	NAV,

	/** The &lt;noscript&gt; element. */
	NOSCRIPT,

	/** The &lt;object&gt; element. */
	OBJECT,

	/** The &lt;ol&gt; element. */
	OL,

	/** The &lt;optgroup&gt; element. */
	OPTGROUP,

	/** The &lt;option&gt; element. */
	OPTION,

	/** The &lt;output&gt; element. */
	OUTPUT,

	/** The &lt;p&gt; element. */
	P,

	/** The &lt;param&gt; element. */
	PARAM,

	/** The &lt;picture&gt; element. */
	PICTURE,

	/** The &lt;pre&gt; element. */
	PRE,

	/** The &lt;progress&gt; element. */
	PROGRESS,

	/** The &lt;q&gt; element. */
	Q,

	/** The &lt;rp&gt; element. */
	RP,

	/** The &lt;rt&gt; element. */
	RT,

	/** The &lt;ruby&gt; element. */
	RUBY,

	/** The &lt;s&gt; element. */
	S,

	/** The &lt;samp&gt; element. */
	SAMP,

	/** The &lt;script&gt; element. */
	SCRIPT,

	/** The &lt;section&gt; element. */
	SECTION,

	/** The &lt;select&gt; element. */
	SELECT,

	/** The &lt;small&gt; element. */
	SMALL,

	/** The &lt;source&gt; element. */
	SOURCE,

	/** The &lt;span&gt; element. */
	SPAN,

	/** The &lt;strong&gt; element. */
	STRONG,

	/** The &lt;style&gt; element. */
	STYLE,

	/** The &lt;sub&gt; element. */
	SUB,

	/** The &lt;summary&gt; element. */
	SUMMARY,

	/** The &lt;sup&gt; element. */
	SUP,

	/** The &lt;svg&gt; element. */
	SVG,

	/** The &lt;table&gt; element. */
	TABLE,

	/** The &lt;tbody&gt; element. */
	TBODY,

	/** The &lt;td&gt; element. */
	TD,

	/** The &lt;template&gt; element. */
	TEMPLATE,

	/** The &lt;textarea&gt; element. */
	TEXTAREA,

	/** The &lt;tfoot&gt; element. */
	TFOOT,

	/** The &lt;th&gt; element. */
	TH,

	/** The &lt;thead&gt; element. */
	THEAD,

	/** The &lt;time&gt; element. */
	TIME,

	/** The &lt;title&gt; element. */
	TITLE,

	/** The &lt;tr&gt; element. */
	TR,

	/** The &lt;track&gt; element. */
	TRACK,

	/** The &lt;u&gt; element. */
	U,

	/** The &lt;ul&gt; element. */
	UL,

	/** The &lt;var&gt; element. */
	VAR,

	/** The &lt;video&gt; element. */
	VIDEO,

	/** The &lt;wbr&gt; element. */
	WBR;

	/** Returns the tag name. */
	public String getName() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** Returns the tag name. */
	@Override
	public String toString() {
		return getName();
	}
}
