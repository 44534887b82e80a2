/*
 * Groups constants used across the app: permission request codes, server endpoint paths and full
 * URLs, and values kept in shared storage with their defaults. Relative paths carry no host, while
 * entries beginning with https name one directly.
 */
package com.app.fotogis.tools;

import com.inverce.mod.core.configuration.shared.SharedBoolValue;

import java.util.concurrent.TimeUnit;

public interface Cfg {
    int CAMERA_PERMISION_REQUEST_CODE = 1;
    int LOCATION_PERMISION_REQUEST_CODE = 2;
    int STORAGE_PERMISION_REQUEST_CODE = 3;
    int AUDIO_RECORD_PERMISSION_REQUEST_CODE = 4;
    /**
     * Request codes let permission callbacks tell requests apart. This one sits outside the 1 to 4
     * range used above.
     */
    int READ_PHONE_STATE_PERMISION_REQUEST_CODE = 1002;

    /**
     * A compile-time constant, so any code guarded by it is fixed when the app is built.
     */
    boolean DEVELPOMENT_BUILD = false;

    interface Keyword {
        /**
         * Fifteen minutes in milliseconds, which is 900000.
         */
        long REQUEST_INTERVAL = TimeUnit.MINUTES.toMillis(15);
    }

    interface Api {
        String WORK_TIME = "work_time";
        String WORK_TIME_ACTIVITIES = "work_time/activities";
        /**
         * Brace segments such as {id} are placeholders, filled in for each request.
         */
        String WORK_TIME_ID = "work_time/{id}";
        String WORK_TIME_CURRENT_WORKER = "work_time/workers/current";
        String WORK_TIME_PROJECTS = "work_time/projects";

        String DEFAULT_SERVER = "https://api.backend.example";
        String PROJECT_CODES = "https://api.backend.example/users/all_projects";
        String CHECK_API = "https://api.backend.example/project_api/id/{project}?version=527";
        String MAIN_API = "https://api.backend.example";
        String GET_SUPPORTED_VERSION = "https://api.backend.example/settings/supported_client_version?platform=ANDROID&actionType=APP_USAGE";

        String AZURE_LOGIN = "azure/login";
        String SECOND_FACTOR = "second-factor";
        String AZURE_CONFIG = "azure/config";
        String LOGIN = "login";
        String LOGOUT = "logout";
        String PASSWORD_CHANGE = "users/password";
        String PASSWORD_RESET = "password_reset";

        String DYNAMIC_PROTOCOLS = "dynamic_protocol/template";
        String CREATE_DYNAMIC_PROTOCOL = "dynamic_protocol/";
        String DYNAMIC_PROTOCOL_RESOURCE = "/datasets/resources/{resourceId}";
        String DYNAMIC_PROTOCOL_DATASET = "/dynamic_protocol_template_data/{protocolId}/dataset_items";
        String UPDATE_DYNAMIC_PROTOCOL = "dynamic_protocol/{id}";

        String PROTOCOL_PDF = "protocols/{id}/pdf";
        String CREATE_PROTOCOL = "protocols/type/{protocolType}";
        String CREATE_DOCUMENT = "documents";

        String CURRENT_USER = "users/current";
        String ENABLED_LAYERS = "map_layers_folder?withNotAssigned=true&enabled=true";
        String PROTOCOL_PROPERTIES = "protocols/type/{protocolType}/layer/properties";

        String PROTOCOL_ALL_PROPERTIES = "protocols/type/{protocolType}/layer/all_geometries/properties";

        String REGIONS = "regions/find_regions_located_on_coordinates";
        String GET_ADDRESS = "utils/address";
        String GET_LAYER_DATA = "{path}";
        String UPLOAD = "photos?addWatermark=true&addMetadata=true";
        String UPLOAD_DATE_NOT_VERIFIED = "photos?addWatermark=true&addMetadata=true&dateVerified=false";
        String PHOTOS = "photos/basic_data";
        String PHOTOS_MEDIUM = "photos/{photo}/image/mid-res";
        String PHOTOS_MIN = "photos/{photo}/image/min-res";
        String KEYWORDS = "keywords/v2";
        String PHOTO_TYPES = "photo_types";
        /**
         * Icon path built from four placeholders; it always ends in .png.
         */
        String PHOTO_TYPES_ICON = "photo_types/icons/{type}/{status}/{filling}/{name}.png";

        String TAG_FOLDERS = "photo_tag_folders?withNotAssigned=true";
        String OBJECTS = "map_features/radius";

        String ENABLED_WMS_LAYERS = "map_external_layers/enabled";
        /**
         * Geocoding lookup on an external service rather than on the app server, with the search
         * text placed in {query}.
         */
        String MAPTILER = "https://api.maptiler.com/geocoding/{query}.json";

        /**
         * Server address stored under app.last.server. It reads as DEFAULT_SERVER until another
         * value is saved.
         */
        StringConfig SERVER = new StringConfig("app.last.server", Api.DEFAULT_SERVER);
    }

    interface Upload {
        long NOTIFICATION_INTERVAL = 100;
        /**
         * Stored under fg.use.mobile and reads as true when nothing has been saved.
         */
        SharedBoolValue USE_MOBILE_DATA = new SharedBoolValue("fg.use.mobile", true);
    }

    interface SupportedClientVersion {
        /**
         * Key names for supported-client-version data. The GET_SUPPORTED_VERSION query already
         * fixes platform and actionType.
         */
        String PLATFORM = "platform";
        String MIN_VERSION = "minVersion";
        String RECOMMENDED_VERSION = "recommendedVersion";
        String IS_NOTIFICATION = "isNotification";
        String ACTION = "action";
        String UPDATE_DATE = "updateDate";
    }
}
