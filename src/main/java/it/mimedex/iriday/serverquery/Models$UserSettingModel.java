package it.mimedex.iriday.serverquery;

/**
 * A null value deletes the setting on an incremental sync.
 */
public class Models$UserSettingModel {
    public int _id;
    public int userId;
    public String settingKey;
    public String value;
}
