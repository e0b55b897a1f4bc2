/*
 * Wraps the error list in the single object posted as the upload body.
 */
package it.mimedex.iriday.serverquery;

import java.util.ArrayList;

public class Models$ApplicationErrorsOutPutData {
    public ArrayList<Models$ApplicationError> errors;
}
