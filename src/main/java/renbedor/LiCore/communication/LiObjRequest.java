package renbedor.LiCore.communication;

import android.database.Cursor;
import android.location.Location;

import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiField;
import renbedor.LiCore.LiLocation;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.FaceBook.LiFacebookResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * A LiObjRequest (Object Request) describes a read/write/update request on a single object.
 * <p>LiObjRequest has two basic methods {@code startSync()} and {@code startASync()}.
 * <p>{@code setClassName} sets the name of the class the request acts on.
 */
public class LiObjRequest extends LiObjRequestInner {
    /**
     * <p>Sets the Facebook callback handler.
     *
     * @param CallbackHandler the handler
     */
    @Override
    public void setFaceBookCallback(LiFacebookResponse CallbackHandler) {
        // Stored directly, not passed to the parent setter.
        this.kFBcallBack = CallbackHandler;
    }


    /**
     * <p>Sends the request synchronously.
     *
     * @return a {@code LiRequestConst.LiObjResponse} object which contains the response.
     * @throws LiErrorHandler on failure
     * @see #startASync()
     */
    @Override
    public LiRequestConst.LiObjResponse startSync() throws LiErrorHandler {
        return super.startSync();
    }

    /**
     * <p>Runs the request against the local database.
     *
     * @return a {@code LiRequestConst.LiObjResponse} object which contains the response.
     * @throws LiErrorHandler on failure
     * @see #startSync()
     */
    @Override
    public LiRequestConst.LiObjResponse doRequestLocaly() throws LiErrorHandler {
        return super.doRequestLocaly();
    }


    /**
     * Builds the name/value pairs of a write request.
     *
     * @throws LiErrorHandler
     * @throws renbedor.LiJson.LiJSONException
     * @see #startSync()
     * @see #startASync()
     */
    @Override
    public List<NameValuePair> BuildWriteRequest() throws LiErrorHandler, LiJSONException {
        return super.BuildWriteRequest();
    }

    /**
     * Sets the action of the request.
     *
     * @param action the action, like {@code RequestAction.ADD} or {@code RequestAction.DELETE}
     */
    @Override
    public void setAction(LiRequestConst.RequestAction action) {
        super.setAction(action);
    }

    /**
     * Sets the ID of the record the request acts on.
     *
     * @param UserID the record id
     */
    @Override
    public void setRecordID(String UserID) {
        super.setRecordID(UserID);
    }

    /**
     * Sets the fields to increment.
     *
     * @param incrementedFields a JSON object with the fields and their increments
     */
    @Override
    public void setIncrementedFields(LiJSONObject incrementedFields) {
        super.setIncrementedFields(incrementedFields);
    }

    /**
     * Sets the received object.
     *
     * @param receivedFields a JSON object with the received fields
     */
    @Override
    public void setReceivedObject(LiJSONObject receivedFields) {
        super.setReceivedObject(receivedFields);
    }

    /**
     * <p>Sets the class name
     *
     * @param kClassName the name of the class the request acts on
     */
    @Override
    public void setClassName(String kClassName) {
        super.setClassName(kClassName);
    }

    /**
     * <p>Sets the callback handler to be called on operation complete
     *
     * @param callbackHandler the handler
     */
    @Override
    public void setCallback(Object callbackHandler) {
        super.setCallback(callbackHandler);
    }

    /**
     * Sets whether the request is also run offline.
     *
     * @param offline true to enable offline
     */
    @Override
    public void setEnableOffline(boolean offline) {
        super.setEnableOffline(offline);
    }

    /**
     * Sets the parameters from a JSON object.
     *
     * @param dicionaryRepresentation the keys and values of the record
     * @throws LiErrorHandler on error.
     */
    @Override
    public void setParametersArrayValue(LiJSONObject dicionaryRepresentation) throws LiErrorHandler {
        super.setParametersArrayValue(dicionaryRepresentation);
    }

    /**
     * Sets the parameters from a JSON string.
     *
     * @param ParametersArray a JSON string with the keys and values of the record
     */
    @Override
    public void setStringParametersArray(String ParametersArray) {
        super.setStringParametersArray(ParametersArray);
    }

    /**
     * set LiQuery
     *
     * @param query
     * @see #setGet
     * @see #GetWithRawQuery
     */
    @Override
    public void setQueryToRequest(LiQuery query) {
        super.setQueryToRequest(query);
    }

    /**
     * Sets the request values as name value pairs.
     *
     * @param values a list of name value pairs
     */
    @Override
    public void setRequestValues(List<NameValuePair> values) {
        super.setRequestValues(values);
    }

    /**
     * Set the requests file path
     *
     * @param filePath the file path in the file system
     * @see #setFileFieldName(String)
     */
    @Override
    public void setFilePath(String filePath) {
        super.setFilePath(filePath);
    }

    /**
     * <p>Set the field name of the file
     *
     * @param fileFieldName the field name.
     * @see #setFilePath(String)
     */
    @Override
    public void setFileFieldName(String fileFieldName) {
        super.setFileFieldName(fileFieldName);
    }

    /**
     * Set the location value of a field
     *
     * @param locationField location field
     * @param mlocation     the location
     */
    @Override
    public void addParametersArrayValue(LiField locationField, LiLocation mlocation)
            throws LiErrorHandler {
        // LiField overloads pass the field's toString() as the column name to the String overload.
        super.addParametersArrayValue(locationField.toString(), mlocation);
    }

    /**
     * Set the values to update
     *
     * @param i_Field the field
     * @param i_Value the filed value
     */
    @Override
    public void addParametersArrayValue(LiField i_Field, Object i_Value)
            throws LiErrorHandler {
        super.addParametersArrayValue(i_Field.toString(), i_Value);
    }

    /**
     * Set the values to update
     *
     * @param i_Field the field
     * @param i_Value the filed value
     */
    @Override
    public void addParametersArrayValue(String i_Field, Object i_Value)
            throws LiErrorHandler {
        super.addParametersArrayValue(i_Field, i_Value);
    }

    /**
     * Set the values to update
     *
     * @param i_Field the field
     * @param i_Value the filed value
     */
    @Override
    public void addParametersArrayValue(LiField i_Field, double i_Value)
            throws LiErrorHandler {
        // Numeric, boolean, string and date overloads all go to the parent method of the same
        // value type.
        super.addParametersArrayValue(i_Field.toString(), i_Value);
    }

    /**
     * Set the values to update
     *
     * @param i_Field the field
     * @param i_Value the filed value
     */
    @Override
    public void addParametersArrayValue(String i_Field, double i_Value)
            throws LiErrorHandler {
        super.addParametersArrayValue(i_Field, i_Value);
    }

    /**
     * Set the values to update
     *
     * @param i_Field the field
     * @param i_Value the filed value
     */
    @Override
    public void addParametersArrayValue(LiField i_Field, Boolean i_Value)
            throws LiErrorHandler {
        super.addParametersArrayValue(i_Field.toString(), i_Value);
    }

    /**
     * Set the values to update
     *
     * @param i_Field the field
     * @param i_Value the filed value
     */
    @Override
    public void addParametersArrayValue(String i_Field, Boolean i_Value)
            throws LiErrorHandler {
        super.addParametersArrayValue(i_Field, i_Value);
    }

    /**
     * Set the values to update
     *
     * @param i_Field the field
     * @param i_Value the filed value
     */
    @Override
    public void addParametersArrayValue(LiField i_Field, String i_Value)
            throws LiErrorHandler {
        super.addParametersArrayValue(i_Field.toString(), i_Value);
    }

    /**
     * Set the values to update
     *
     * @param i_Field the field
     * @param i_Value the filed value
     */
    @Override
    public void addParametersArrayValue(String i_Field, String i_Value)
            throws LiErrorHandler {
        super.addParametersArrayValue(i_Field, i_Value);
    }

    /**
     * Set the values to update
     *
     * @param i_Field the field
     * @param i_Value the filed value
     */
    @Override
    public void addParametersArrayValue(LiField i_Field, float i_Value)
            throws LiErrorHandler {
        super.addParametersArrayValue(i_Field.toString(), i_Value);
    }

    /**
     * Set the values to update
     *
     * @param i_Field the field
     * @param i_Value the filed value
     */
    @Override
    public void addParametersArrayValue(String i_Field, float i_Value)
            throws LiErrorHandler {
        super.addParametersArrayValue(i_Field, i_Value);
    }

    /**
     * Set the values to update
     *
     * @param i_Field the field
     * @param i_Value the filed value
     */
    @Override
    public void addParametersArrayValue(LiField i_Field, Date i_Value)
            throws LiErrorHandler {
        super.addParametersArrayValue(i_Field.toString(), i_Value);
    }

    /**
     * Set the values to update
     *
     * @param i_Field the field
     * @param i_Value the filed value
     */
    @Override
    public void addParametersArrayValue(String i_Field, Date i_Value)
            throws LiErrorHandler {
        super.addParametersArrayValue(i_Field, i_Value);
    }

    /**
     * Set the values to update
     *
     * @param i_Field the field
     * @param i_Value the filed value
     */
    @Override
    public void addParametersArrayValue(LiField i_Field, GregorianCalendar i_Value)
            throws LiErrorHandler {
        super.addParametersArrayValue(i_Field.toString(), i_Value);
    }

    /**
     * Set the values to update
     *
     * @param i_Field the field
     * @param i_Value the filed value
     */
    @Override
    public void addParametersArrayValue(String i_Field, GregorianCalendar i_Value)
            throws LiErrorHandler {
        super.addParametersArrayValue(i_Field, i_Value);
    }

    /**
     * <p>set the request to be get request
     *
     * @param queryKind the kind of query
     */
    @Override
    public void setGet(LiRequestConst.QueryKind queryKind) {
        super.setGet(queryKind);
    }

    /**
     * <p>Set the field name of the file
     *
     * @param liField the field.
     * @see #setFilePath(String)
     */
    @Override
    public void setFileFieldName(LiField liField) {
        super.setFileFieldName(liField);
    }

    /**
     * Set the request id.
     *
     * @param Requestid the request id.
     */
    @Override
    public void setRequestID(String Requestid) {
        super.setRequestID(Requestid);
    }

    /**
     * Sets the signed data of the request.
     *
     * @param sig the signed data
     */
    @Override
    public void setSignedData(String sig) {
        super.setSignedData(sig);
    }

    /**
     * start the request asynchronously
     *
     * @return the response object of the request.
     * @see #startSync()
     */
    @Override
    public LiRequestConst.LiObjResponse startASync() {
        return super.startASync();
    }

    /**
     * Runs a query with a raw where clause on a table.
     *
     * @param kClassNameToUse the table name
     * @param filter the where clause
     * @param filterArgs the arguments of the where clause
     */
    @Override
    public void GetWithRawQuery(String kClassNameToUse, String filter, String[] filterArgs) {
        super.GetWithRawQuery(kClassNameToUse, filter, filterArgs);
    }

    /**
     * Set the added object
     *
     * @param addedObj current object to be added
     * @see #setClassName(String)
     */
    @Override
    public void setAddedObject(Object addedObj) {
        super.setAddedObject(addedObj);
    }

    /* utility functions */

    /**
     * Loads the current user.
     *
     * @param recordId the user id.
     */
    public static void loadCurrentUser(String recordId) {
        // The static helpers forward to LiObjRequestInner, since static methods are not inherited
        // as overrides.
        LiObjRequestInner.loadCurrentUser(recordId);
    }

    /**
     * Sets the location object
     * @param location the location
     */
    @Override
    public  void setLocation(Location location) {
       super.setLocation(location);
    }

    /**
     * Deletes the ids of a class that are not in the given list
     *
     * @param kClassNameToUse the class name.
     * @param recordId        the request id.
     * @param filter          the ids.
     */
    public static void DeleteUnlistedIds(String kClassNameToUse, String recordId, ArrayList<String> filter) {
        LiObjRequestInner.DeleteUnlistedIds(kClassNameToUse, recordId, filter);
    }

    /**
     * Runs a raw SQL statement locally
     *
     * @param query the SQL statement
     * @param arg   the arguments of the statement
     */
    public static Cursor GetRawSQL(String query, String[] arg) {
        // The query and its arguments are passed through unchanged to LiObjRequestInner.
        return LiObjRequestInner.GetRawSQL(query, arg);
    }

    /**
     * Called when initialization completes or fails.
     */
    public interface LiCallbackInitialize {
        /**
         * Called when the initialization is complete successfully
         */
        void onCompleteInitialize();

        /**
         * Called when the initialization failed.
         *
         * @param error the error.
         */
        void onFailure(LiErrorHandler error);
    }
}
