package buffer;

import common.ErrorInfo;

/** Factories for a {@link Result} that carries no value. */
public final class Results {
    private Results() {
    }

    public static Result success() {
        return Result.ofValue(null);
    }

    public static Result failure(ErrorInfo error) {
        return Result.ofError(error);
    }
}
