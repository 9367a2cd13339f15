package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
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

/**
 * Base class of all slides within a {@link QualityReport}. The concrete subclass is
 * recorded in JSON via the full class name.
 */
@ExportToJavaScript
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "fullType")
@JsonSubTypes({ @JsonSubTypes.Type(value = TitleSlide.class), 
				@JsonSubTypes.Type(value = MetricBarChartSlide.class), 
				@JsonSubTypes.Type(value = CustomSlide.class) })
public abstract class ReportSlideBase<T extends SlideParametersBase, S extends SlideRenderDataBase>
		implements Serializable {
	/** Serial version UID for serialization. */
	private static final long serialVersionUID = 1L;

	/** Full class name for JSON-Deserialization remapping. */
	private final String fullType;

	/** The name of the slide type. */
	@JsonProperty("typeId")
	private String typeId;

	/** The slide parameters. */
	@ExportAsType("!ts.data.SlideParametersBase")
	@JsonProperty("slideParameters")
	private T slideParameters;

	/** Raw render data, if any. */
	@Nullable
	@ExportAsType("?ts.data.SlideRenderDataBase")
	@JsonProperty("rawRenderData")
	protected S rawRenderData;

	/** Constructor. */
	@JsonCreator
	public ReportSlideBase() {
		fullType = this.getClass().getName();
		typeId = getSlideType().name();
		slideParameters = instantiateSlideParameters();
	}

	/** @return the concrete {@link EReportSlide} type of this slide. */
	protected abstract EReportSlide getSlideType();

	/**
	 * @return new default parameters of the concrete {@link SlideParametersBase}
	 *         type.
	 */
	protected abstract T instantiateSlideParameters();

	/** @return {@link #fullType} */
	public String getFullType() {
		return fullType;
	}

	/** @return {@link #typeId} */
	public String getTypeId() {
		return typeId;
	}

	/** @return {@link #rawRenderData} */
	@Nullable
	public S getRawRenderData() {
		return rawRenderData;
	}

	/** @return {@link #slideParameters} */
	public T getSlideParameters() {
		return slideParameters;
	}
}
