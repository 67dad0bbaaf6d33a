/*
 * Retrofit interface that posts the given map as form-encoded fields to the v2/weather path and
 * returns the raw response body.
 */
package app.weather.api;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface WeatherApi {
    @FormUrlEncoded
    @POST("v2/weather")
    Call<ResponseBody> postWeather(@FieldMap Map<String, String> map);
}
