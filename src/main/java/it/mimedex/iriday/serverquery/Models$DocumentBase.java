/*
 * Abstract base of public fields for a document file linked to a row of a named table, with file
 * metadata and a sync key.
 */
package it.mimedex.iriday.serverquery;

public abstract class Models$DocumentBase {
    public Integer _id;
    public String tableName;
    public int referenceTableRowId;
    public boolean toModel;
    public int documentTypologyId;
    public long documentTimestamp;
    public String fileTitle;
    public String fileExtension;
    public String fileMime;
    public Integer createdUserId;

    public String syncKey;
}
