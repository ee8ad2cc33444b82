/*
 * Holds the three shared statuses with empty descriptions and a factory that reuses them whenever
 * no description is given.
 */
package telemetry.trace;

import io.opentelemetry.api.trace.StatusCode;

abstract class StatusBase implements Status {

    static final Status OK_STATUS = createStatus(StatusCode.OK, "");
    static final Status UNSET_STATUS = createStatus(StatusCode.UNSET, "");
    static final Status ERROR_STATUS = createStatus(StatusCode.ERROR, "");

    StatusBase() {
    }

    private static Status createStatus(StatusCode code, String description) {
        return new StatusImpl(code, description);
    }

    static Status create(StatusCode code, String description) {
        // A non-empty description always yields a new StatusImpl, so such statuses are never
        // shared.
        if (description != null && !description.isEmpty()) {
            return createStatus(code, description);
        }
        // A null or empty description picks a shared constant: for example, (OK, "") returns the
        // same object as Status.ok().
        switch (code) {
            case UNSET: return Status.unset();
            case OK: return Status.ok();
            case ERROR: return Status.error();
        }
        // This is reached only when the code matches none of the three cases above, and it creates
        // a fresh status.
        return createStatus(code, description);
    }

    @Override
    public abstract String getDescription();

    @Override
    public abstract StatusCode getStatusCode();

}
