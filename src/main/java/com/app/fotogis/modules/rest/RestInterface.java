/*
 * Declares the app's HTTP API as a Retrofit interface, where each method maps one endpoint to a
 * Call that the caller must execute or enqueue. Relative paths resolve against the base URL given
 * when Retrofit is built. Methods with absolute URLs reach separate hosts instead, and paths
 * starting with "/" resolve against the host root and drop any base path. Typed bodies and
 * responses are converted to and from JSON by the configured converter. Methods returning
 * ResponseBody hand back raw bytes that the caller must close. Methods returning Call<Void> expose
 * only the status and headers.
 */
package com.app.fotogis.modules.rest;

import com.app.fotogis.model.DatasetItem;
import com.app.fotogis.model.DynamicProtocol;
import com.app.fotogis.model.FolderTag;
import com.app.fotogis.model.Keyword;
import com.app.fotogis.model.MaptilerResult;
import com.app.fotogis.model.request.AzureLoginRequest;
import com.app.fotogis.model.request.DynamicProtocolBody;
import com.app.fotogis.model.request.PasswordChangeRequest;
import com.app.fotogis.model.request.PasswordResetRequest;
import com.app.fotogis.model.request.PhotoUploadWithProgressRequest;
import com.app.fotogis.model.request.RegionCheckRequest;
import com.app.fotogis.model.request.WorkTimeRequest;
import com.app.fotogis.model.response.AzureConfigResponse;
import com.app.fotogis.model.response.CheckApiResponse;
import com.app.fotogis.model.response.CheckRegionResponse;
import com.app.fotogis.model.response.ObjectResponse;
import com.app.fotogis.model.response.SupportedClientVersion;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Interface to use by retrofit
 *
 */
public interface RestInterface {

    /**
     * Sends a form-encoded body; the value passed as useTwoFactor goes under the form field
     * "remember-me", while the date is sent as a header rather than a form field.
     */
    @FormUrlEncoded
    @POST("login")
    Call<Void> login(@Field("username") String username, @Field("password") String password, @Field("project") String projectUuid, @Field("remember-me") String useTwoFactor, @Header("date") String currentDate, @Field("device") String deviceDetails);

    @POST("logout")
    Call<Void> logout();

    @GET("users/current")
    @Headers("Content-Type: application/json;charset=UTF-8")
    Call<JsonObject> getCurrentUser();

    /**
     * The absolute URL bypasses the base URL; the code is placed into the path and the fixed
     * version query is always appended.
     */
    @GET("https://api.service-host.example/project_api/id/{code}?version=527")
    Call<CheckApiResponse> checkApi(@Path("code") String code);

    /**
     * Goes to the same fixed host as checkApi and lists project entries for the given mail
     * address.
     */
    @GET("https://api.service-host.example/users/all_projects")
    Call<List<CheckApiResponse>> getProjectCodes(@Query("mail") String userName);

    /**
     * Sends the request object as a JSON body, with the project UUID passed as a query parameter.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("azure/login")
    Call<Void> azureLogin(@Body AzureLoginRequest azureRequest, @Query("project") String projectUuid);

    @GET("azure/config")
    Call<AzureConfigResponse> getAzureConfig(@Query("project") String projectUuid);

    @POST("regions/find_regions_located_on_coordinates")
    @Headers("Content-Type: application/json;charset=UTF-8")
    Call<List<CheckRegionResponse>> checkRegions(@Body RegionCheckRequest regionRequest);

    /**
     * Latitude and longitude are boxed Double values; Retrofit leaves out any query parameter
     * whose value is null.
     */
    @GET("map_features/radius")
    @Headers("Content-Type: application/json;charset=UTF-8")
    Call<List<ObjectResponse>> getObjects(@Query("lat") Double latitude, @Query("lon") Double longitude);

    @GET("keywords/v2")
    Call<List<Keyword>> getKeyWords(@Query("project_id") String projectId);

    /**
     * The withNotAssigned flag is fixed in the path string, so every call sends it.
     */
    @GET("photo_tag_folders?withNotAssigned=true")
    Call<List<FolderTag>> getPhotoTags();

    @GET("photo_types")
    Call<List<JsonObject>> getPhotoTypes();

    @GET("utils/address")
    Call<JsonObject> getAddress(@Query("latitude") Double latitude, @Query("longitude") Double longitude);

    @PUT("users/password")
    @Headers("Content-Type: application/json;charset=UTF-8")
    Call<Void> changePassword(@Body PasswordChangeRequest passwordRequest);

    /**
     * Takes a raw RequestBody, so the caller chooses the content type and encoding, for example a
     * multipart form.
     */
    @POST("documents")
    Call<Void> createDocument(@Body RequestBody request);

    /**
     * The protocol type becomes a path segment, and the body is prebuilt by the caller as in
     * createDocument.
     */
    @POST("protocols/type/{protocolType}")
    Call<Void> createProtocol(@Body RequestBody request, @Path("protocolType") String protocolType);

    @GET("https://api.service-host.example/settings/supported_client_version?platform=ANDROID&actionType=APP_USAGE")
    Call<SupportedClientVersion> checkSupportedVersion();

    @POST("password_reset")
    @Headers("Content-Type: application/json;charset=UTF-8")
    Call<Void> resetPassword(@Body PasswordResetRequest passwordRequest, @Query("lang") String lang);

    @GET("work_time/activities")
    Call<List<JsonObject>> getWorkTimeActivities();

    @GET("work_time/projects")
    Call<List<JsonObject>> getWorkTimeProjects();

    @GET("work_time")
    Call<List<JsonObject>> getWorkTime();

    /**
     * Returns the raw body, which the caller must close once it has read or discarded it.
     */
    @DELETE("work_time/{id}")
    Call<ResponseBody> deleteWorkTime(@Path("id") String id);

    @GET("dynamic_protocol/template")
    Call<List<DynamicProtocol>> getDynamicProtocols(@Query("includeTemplateForm") String includeTemplateForm);

    @POST("work_time")
    @Headers("Content-Type: application/json;charset=UTF-8")
    Call<JsonObject> sendWorkTime(@Body WorkTimeRequest workTimeRequest);

    @GET("work_time/workers/current")
    Call<JsonObject> getCurrentWorker();

    @PUT("work_time/{id}")
    @Headers("Content-Type: application/json;charset=UTF-8")
    Call<JsonObject> updateWorkTime(@Body WorkTimeRequest workTimeRequest, @Path("id") String id);

    /**
     * Same endpoint and flags as uploadPhotoWithNotVerifiedDateAndWithProgress, but without
     * dateVerified=false.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("photos?addWatermark=true&addMetadata=true")
    Call<Void> uploadWithProgress(@Body PhotoUploadWithProgressRequest request);

    @GET("map_external_layers/enabled")
    Call<List<JsonObject>> getEnabledWMSLayers();

    @GET("map_layers_folder?withNotAssigned=true&enabled=true")
    Call<List<JsonObject>> getFolders();

    @GET("second-factor")
    Call<ResponseBody> getSecondFactor();

    /**
     * The verification code is sent as a query parameter, not in the request body.
     */
    @POST("second-factor")
    Call<ResponseBody> postSecondFactor(@Query("verificationCode") String verificationCode);

    /**
     * Absolute URL to an external geocoding service; the query text is encoded into the path, and
     * a null limit omits that parameter.
     */
    @GET("https://api.maptiler.com/geocoding/{query}.json")
    Call<MaptilerResult> getMaptilerResults(@Path(value = "query") String query, @Query("key") String apiKey, @Query("autocomplete") boolean autocomplete, @Query("fuzzyMatch") boolean fuzzyMatch, @Query("limit") Integer limit);

    /**
     * encoded=true keeps slashes as path separators, so "a/b" is sent as a/b rather than a%2Fb,
     * which lets callers pass multi-segment relative paths.
     */
    @GET("{path}")
    Call<JsonObject> getLayerData(@Path(value = "path", encoded = true) String path);

    /**
     * Uses the same encoded path handling as getLayerData; the extent list is serialized as a JSON
     * array of numbers in the body.
     */
    @Headers("Content-Type: application/json;charset=UTF-8")
    @POST("{path}")
    Call<JsonObject> getVisibleLayer(@Path(value = "path", encoded = true) String relativePath, @Body ArrayList<Double> extent);

    /**
     * Builds the icon path from four segments plus a fixed ".png" suffix, e.g. "p1", "open",
     * "full", "u9" gives photo_types/icons/p1/open/full/u9.png.
     */
    @GET("photo_types/icons/{projectId}/{status}/{filling}/{path}.png")
    Call<ResponseBody> getPhotoTypeIcon(@Path(value = "projectId") String projectId, @Path(value = "status") String photoStatusCategory, @Path(value = "filling") String filling, @Path("path") String photoTypeIconUid);

    @GET("photos/basic_data")
    Call<List<JsonObject>> getPhotos();

    /**
     * Returns the medium-resolution image bytes as a raw body; photoMin works the same way.
     */
    @GET("photos/{id}/image/mid-res")
    Call<ResponseBody> photoMedium(@Path("id") String uuid);

    @GET("photos/{id}/image/min-res")
    Call<ResponseBody> photoMin(@Path("id") String uuid);

    /**
     * Returns the PDF bytes as a raw body, which the caller must close.
     */
    @GET("protocols/{id}/pdf")
    Call<ResponseBody> protocolPdf(@Path("id") String uuid);


    @GET("protocols/type/{protocolType}/layer/all_geometries/properties")
    Call<List<JsonObject>> getAllProtocolProperties(@Path(value = "protocolType") String protocolType);

    @GET("protocols/type/{protocolType}/layer/properties")
    Call<List<JsonObject>> getProtocolProperties(@Path(value = "protocolType") String protocolType, @Query("latitude") Double latitude, @Query("longitude") Double longitude);

    @POST("dynamic_protocol/")
    Call<JsonObject> createDynamicProtocol(@Body DynamicProtocolBody postDynamicProtocol);

    @PUT("dynamic_protocol/{id}")
    Call<JsonObject> updateDynamicProtocol(@Body DynamicProtocolBody putDynamicProtocol, @Path("id") String id);

    @POST("photos?addWatermark=true&addMetadata=true&dateVerified=false")
    @Headers("Content-Type: application/json;charset=UTF-8")
    Call<Void> uploadPhotoWithNotVerifiedDateAndWithProgress(@Body PhotoUploadWithProgressRequest photoUploadWithProgressRequest);

    /**
     * The leading slash makes this resolve against the host root, not the base URL's path; the
     * path value comes from the protocolId argument.
     */
    @GET("/dynamic_protocol_template_data/{formVersion}/dataset_items")
    Call<List<DatasetItem>> getDataset(@Path("formVersion") String protocolId, @Query("templateVersion") String version);

    /**
     * Also rooted at the host because of the leading slash.
     */
    @GET("/datasets/resources/{bundle}")
    Call<ResponseBody> getResource(@Path("bundle") String bundle);
}
