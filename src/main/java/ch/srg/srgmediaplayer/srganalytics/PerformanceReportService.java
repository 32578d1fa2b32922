package ch.srg.srgmediaplayer.srganalytics;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Receives player performance reports, on the base URL of
 * {@link ch.srg.dataProvider.integrationlayer.SRGUrlFactory#getPerformanceUrl()}.
 */
public interface PerformanceReportService {

    @POST("api/player/performance")
    Call<Void> sendPerformance(@Body PerformanceReport report);
}
