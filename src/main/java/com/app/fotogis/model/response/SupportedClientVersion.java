/*
 * Describes a client version rule that Gson parses from JSON and DBFlow saves as a row keyed by
 * the platform and action pair. The static lookup reads the stored rule for Android app usage. The
 * nested enum maps action text to constants.
 */
package com.app.fotogis.model.response;

import com.google.gson.annotations.SerializedName;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Date;

public class SupportedClientVersion extends BaseModel {

    @SerializedName("platform")
    private String platform;

    /**
     * Stored as the constant's name, and a row whose text matches no constant loads back as null.
     */
    @SerializedName("action")
    private SupportedClientVersion.NotificationAction action;

    @SerializedName("minVersion")
    private Integer minVersion;

    @SerializedName("recommendedVersion")
    private Integer recommendedVersion;

    @SerializedName("updateDate")
    private Date updateDate;



    public String getPlatform() { return this.platform; }

    public void setPlatform(String value) { this.platform = value; }

    public SupportedClientVersion.NotificationAction getAction() { return this.action; }

    public void setAction(SupportedClientVersion.NotificationAction value) { this.action = value; }

    public Integer getMinVersion() { return this.minVersion; }

    public void setMinVersion(Integer value) { this.minVersion = value; }

    public Integer getRecommendedVersion() { return this.recommendedVersion; }

    public void setRecommendedVersion(Integer value) { this.recommendedVersion = value; }

    public Date getUpdateDate() { return this.updateDate; }

    public void setUpdateDate(Date value) { this.updateDate = value; }

    /**
     * Returns the single row with platform exactly "ANDROID" and action APP_USAGE, or null when no
     * such row is saved.
     */
    public static SupportedClientVersion getPlatformAndroidAndAppUsageAction() {
        return SQLite.select().from(SupportedClientVersion.class)
                .where(SupportedClientVersion_Table.platform.eq("ANDROID"))
                .and(SupportedClientVersion_Table.action.eq(SupportedClientVersion.NotificationAction.APP_USAGE))
                .querySingle();
    }

    public static enum NotificationAction {
        APP_USAGE("APP_USAGE");

        private String text;

        private NotificationAction(String text) {
            this.text = text;
        }

        public String getText() {
            return this.text;
        }

        /**
         * Compares ignoring case, so "app_usage" gives APP_USAGE, while unknown text or null gives
         * null because equalsIgnoreCase is false for null.
         */
        public static SupportedClientVersion.NotificationAction fromString(String text) {
            for (SupportedClientVersion.NotificationAction item : values()) {
                if (item.text.equalsIgnoreCase(text)) {
                    return item;
                }
            }

            return null;
        }
    }
}
