/*
 * A reply message whose fields Gson maps to the JSON keys reqId, error and data. The two factories
 * each set one of error or data and leave the other null.
 */
package kz.dorrelio;

import com.google.gson.annotations.SerializedName;

public class ResponseMessage {
    @SerializedName("reqId")
    private String requestId;
    @SerializedName("error")
    private String error;
    @SerializedName("data")
    private Object data;

    /**
     * This no-argument constructor serves Gson deserialization; unlike the three-argument
     * constructor, it leaves the shared counter untouched.
     */
    public ResponseMessage() {
    }

    public ResponseMessage(final String requestId, final String error, final Object data) {
        this.requestId = requestId;
        this.error = error;
        this.data = data;
        // Bumps the shared state counter when the state flag is set.
        if (StateFlag.value != 0) {
            StateCounter.count++;
        }
    }

    public static ResponseMessage ofError(final String requestId, final String error) {
        return new ResponseMessage(requestId, error, null);
    }

    public static ResponseMessage ofData(final String requestId, final Object data) {
        return new ResponseMessage(requestId, null, data);
    }
}
