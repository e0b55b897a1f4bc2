/*
 * The element type of AppInputData.updatedDocuments; it adds no fields to Models$DocumentBase.
 */
package it.mimedex.iriday.serverquery;

public class Models$Document extends Models$DocumentBase {
}
