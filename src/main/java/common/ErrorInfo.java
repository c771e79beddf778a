package common;

/** An error: its code, a message, and optionally the exception and the error that caused it. */
public final class ErrorInfo {
    public final ErrorCode code;
    public final String message;
    public final Throwable exception;
    public final ErrorInfo cause;

    public ErrorInfo(ErrorCode code, String message, Throwable exception, ErrorInfo cause) {
        this.code = code;
        this.message = message;
        this.exception = exception;
        this.cause = cause;
    }
}
