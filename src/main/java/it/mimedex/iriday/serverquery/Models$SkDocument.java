/*
 * The element type of AppInputData.updatedSkDocuments; it adds one string to the base.
 */
package it.mimedex.iriday.serverquery;

/**
 * A document whose reference row is known by its SyncKey.
 */
public class Models$SkDocument extends Models$DocumentBase {
    public String referenceTableRowSyncKey;
}
