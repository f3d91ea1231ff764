// Stand-in for za.co.weldedor.nerolandcore.link.LinkActionResult: outcome of a Link action (payload, or error code and text).
package za.co.weldedor.nerolandcore.link;

import com.google.gson.JsonObject;

public final class LinkActionResult {
    private final Error error;
    private final String message;
    private final JsonObject payload;

    private LinkActionResult(Error error, String message, JsonObject payload) {
        this.error = error;
        this.message = message;
        this.payload = payload;
    }

    public static LinkActionResult error(LinkActionResult.Error error, String message) {
        return new LinkActionResult(error, message, null);
    }

    public static LinkActionResult ok(JsonObject payload) {
        return new LinkActionResult(null, null, payload == null ? new JsonObject() : payload);
    }

    public boolean success() {
        return error == null;
    }

    /** Null on success. */
    public Error error() {
        return error;
    }

    /** Null on success. */
    public String message() {
        return message;
    }

    /** Null on failure. */
    public JsonObject payload() {
        return payload;
    }

    @Override
    public String toString() {
        return success() ? "OK " + payload : "ERROR " + error + ": " + message;
    }

    public enum Error {
        VALIDATION, ACTION_DISABLED, PLAYER_OFFLINE_REQUIRED, INTERNAL;
    }
}
