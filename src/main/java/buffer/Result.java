package buffer;

import common.ErrorInfo;

/** The outcome of a buffer operation: a value on success or the error that stopped it. */
public final class Result {
    public final boolean ok;
    public final Object value;
    public final ErrorInfo error;

    private Result(boolean ok, Object value, ErrorInfo error) {
        this.ok = ok;
        this.value = value;
        this.error = error;
    }

    public static Result ofValue(Object value) {
        return new Result(true, value, null);
    }

    public static Result ofError(ErrorInfo error) {
        return new Result(false, null, error);
    }
}
