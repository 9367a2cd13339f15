/*
 * Abstract base for report slides, pairing a parameter object specific to the slide type with
 * optional render data. Jackson writes the concrete class name under "fullType", so each of the
 * three listed subclasses is read back as itself.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.quality_report.slides.CustomSlide;
import com.melnevo.index.quality_report.slides.EReportSlide;
import com.melnevo.index.quality_report.slides.MetricBarChartSlide;
import com.melnevo.index.quality_report.slides.SlideParametersBase;
import com.melnevo.index.quality_report.slides.TitleSlide;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

@ExportToJavaScript
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "fullType")
@JsonSubTypes(value = {
		@JsonSubTypes.Type(value = TitleSlide.class),
		@JsonSubTypes.Type(value = MetricBarChartSlide.class),
		@JsonSubTypes.Type(value = CustomSlide.class),
})
public abstract class ReportSlideBase<T extends SlideParametersBase, S extends SlideRenderDataBase> implements
		Serializable {

	// Field initializers run in order before the constructor body, so getSlideType() is called on
	// the subclass while the base object is still being built. Its result must not depend on
	// subclass instance fields, which are not yet set at that point.
	private final String fullType = this.getClass().getName();
	private String typeId = getSlideType().name();
	@ExportAsType("!ts.data.SlideParametersBase")
	private T slideParameters;
	/** Optional render data. */
	@Nullable
	@ExportAsType("?ts.data.SlideRenderDataBase")
	protected S rawRenderData;

	@JsonCreator
	public ReportSlideBase() {
		// Each slide starts with its own parameter object from the subclass factory.
		this.slideParameters = instantiateSlideParameters();
	}

	protected abstract EReportSlide getSlideType();

	protected abstract T instantiateSlideParameters();

	public String getFullType() {
		return fullType;
	}

	public String getTypeId() {
		return typeId;
	}

	@Nullable
	public S getRawRenderData() {
		return rawRenderData;
	}

	public T getSlideParameters() {
		return slideParameters;
	}

}
