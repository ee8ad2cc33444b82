/*
 * The status of a span, made of a code and a description, with shared constants for statuses that
 * have no description.
 */
package telemetry.trace;

import io.opentelemetry.api.trace.StatusCode;

public interface Status {

    StatusCode getStatusCode();

    String getDescription();

    static Status unset() {
        return StatusBase.UNSET_STATUS;
    }

    static Status ok() {
        return StatusBase.OK_STATUS;
    }

    static Status error() {
        return StatusBase.ERROR_STATUS;
    }

    public static Status create(StatusCode code, String description) {
        // A null description becomes empty, so StatusBase can hand back the shared UNSET, OK or
        // ERROR instance.
        return StatusBase.create(code, description == null ? "" : description);
    }
}
