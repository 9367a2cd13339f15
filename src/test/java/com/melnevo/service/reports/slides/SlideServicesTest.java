package com.melnevo.service.reports.slides;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;

import com.melnevo.index.StartedServer;
import com.melnevo.index.quality_report.ReportProfile;
import com.melnevo.index.quality_report.ReportProfile.EReportBaselineType;
import com.melnevo.index.quality_report.ReportProfile.ReportPointInTime;
import com.melnevo.index.quality_report.slides.ImageSlide.ImageSlideParameters;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

/** Tests the slide services through the started server. */
class SlideServicesTest {

	/**
	 * The slide types are listed with their names and may be cached for a year; an image slide is rendered from the
	 * parameters and report profile of a render request made here.
	 */
	@Test
	void listsSlideTypesAndRendersImageSlide() throws Exception {
		StartedServer server = StartedServer.get();
		HttpResponse<String> types = server.send("GET", "api/slides/slide-types", null);
		// 31536000 seconds is 365 days, so clients may reuse the list for a year.
		assertThat(types.headers().firstValue("cache-control")).hasValue("max-age=31536000");
		// Only the image slide entry is checked; other types may be listed too.
		assertThat(types.body()).contains("\"slideServiceId\":\"image-slide\"");

		ReportProfile profile = new ReportProfile("default", new ReportPointInTime(EReportBaselineType.TIMESTAMP, 10, null),
				new ReportPointInTime(EReportBaselineType.TIMESTAMP, 20, null), new ProjectBranchPath("shop", "", "main"));
		// The request body is the slide parameters together with the report profile, serialized as
		// the service reads them.
		String request = JsonUtils.serializeToJSON(
				new SlideRenderRequestContent<>(new ImageSlideParameters("Architecture", "overview", List.of()), profile));
		HttpResponse<String> slide = server.send("POST", "api/slides/image-slide", request);
		assertThat(slide.statusCode()).isEqualTo(200);
		// The title is kept, and the image name overview becomes the image path under the
		// service's own URL.
		assertThat(slide.body()).contains("\"Architecture\"").contains("\"api/slides/image-slide/images/overview\"");
	}
}
