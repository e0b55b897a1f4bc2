/*
 * Carries the article id, image time, SyncKey and toModel flag of one image upload.
 */
package it.mimedex.iriday.serverquery;

/**
 * "data" part of an article image upload. updateUserId is boxed: the row may have none.
 */
public class Models$ToBeUploadedArticleImageData {
    public Integer articleId;
    public long photoTimestamp;
    public Integer updateUserId;
    public String syncKey;
    public boolean toModel;
}
