/*
 * Builds the URLs of the server web services by joining a host to a per-constant path. getUrl
 * reads the host saved under "apiUrl" in the "authPrefs" preferences on every call, then appends
 * the path that getSuffix picks for the constant. A changed host therefore applies to the next URL
 * built. getTokenUrl takes its host from the caller instead, and two further getters return fixed
 * hosts that the URL builders do not use.
 */
package it.mimedex.iriday.serverquery;

import android.content.Context;
import android.content.SharedPreferences;

import it.mimedex.iriday.MyApplication;

/**
 * Endpoints of the server web services.
 */
public enum ApiEndpoint {
    TOKEN,
    SYNC_API,
    PHOTO_DOWNLOAD_API_BASE ,
    PHOTO_UPLOAD_API,
    ARTICLE_IMAGE_DOWNLOAD_API_BASE,
    ARTICLE_IMAGE_UPLOAD_API,
    DOCUMENT_DOWNLOAD_API_BASE,
    DOCUMENT_UPLOAD_API,
    ERRORS_POST,
    TIME_SYNC_API,
    PRINT_API,
    LCM_PRINT_API,
    SERVER_NOTIFICATIONS_SYNC,
    SERVER_NOTIFICATIONS_PREV_SYNC,
    ADD_RAW_MATERIAL,
    SEND_PROGRAMS_TO_MACHINE,
    MACHINE_UNAVAILABILITIES_ENDING;

    /**
     * Shared prefixes; getSuffix appends a "/photo", "/articleImage" or "/document" segment to
     * them.
     */
    private static final String FILE_DOWNLOAD_API = "/api/presenzefiledownload";
    private static final String FILE_UPLOAD_API = "/api/presenzefileupload";


    /**
     * Joined with no separator, so SYNC_API resolves to "/api/presenzesync2" and ERRORS_POST to
     * "/api/presenzeapperrors".
     */
    private static final String API_PREFIX = "/api/presenze";

    private static final String IRIDE_CLOUD_API_HOST = "https://api.vendor-cloud.example";
    /**
     * Returns null when no "apiUrl" has been stored.
     */
    public static String getApiHostUrl(){
        Context appContext = MyApplication.getAppContext();
        SharedPreferences pref = appContext.getSharedPreferences("authPrefs", Context.MODE_PRIVATE);
        return pref.getString("apiUrl", null);
    }
    public static String getIrideCloudApiHost() {
        return IRIDE_CLOUD_API_HOST;
    }
    public static String getDebugApiHost(){
        return "http://192.168.1.12:55000";
}

    public static String getTokenUrl(String apiUrl) {
        return apiUrl + TOKEN.getSuffix();
    }

    /**
     * Every constant has a case; a constant added without one reaches the default and throws a
     * RuntimeException when its URL is built.
     */
    private String getSuffix() {
        switch (this) {
            case TOKEN:
                return "/token";
            case SYNC_API:
                return API_PREFIX + "sync2";
            case PHOTO_DOWNLOAD_API_BASE:
                return FILE_DOWNLOAD_API + "/photo";
            case PHOTO_UPLOAD_API:
                return FILE_UPLOAD_API + "/photo";
            case ARTICLE_IMAGE_DOWNLOAD_API_BASE:
                return FILE_DOWNLOAD_API + "/articleImage";
            case ARTICLE_IMAGE_UPLOAD_API:
                return FILE_UPLOAD_API + "/articleImage";
            case DOCUMENT_DOWNLOAD_API_BASE:
                return FILE_DOWNLOAD_API + "/document";
            case DOCUMENT_UPLOAD_API:
                return FILE_UPLOAD_API + "/document";
            case ERRORS_POST:
                return API_PREFIX + "apperrors";
            case TIME_SYNC_API:
                return "/api/unixtime";
            case PRINT_API:
                return "/api/DevicePrint";
            case LCM_PRINT_API:
                return "/api/DevicePrintLcmLabels";
            case SERVER_NOTIFICATIONS_SYNC:
                return "/api/appnotifsync";
            case SERVER_NOTIFICATIONS_PREV_SYNC:
                return "/api/appnotifprevsync";
            case ADD_RAW_MATERIAL:
                return "/api/appaddrawmaterial";
            case SEND_PROGRAMS_TO_MACHINE:
                return "/api/appsendprogramstomachine";
            case MACHINE_UNAVAILABILITIES_ENDING:
                return "/api/appMachineUnavailabilitiesEnding";
            default:
                throw new RuntimeException("Indirizzo non trovato");
        }
    }

    public String getUrl() {
        return ApiEndpoint.getApiHostUrl() + getSuffix();
    }
}
