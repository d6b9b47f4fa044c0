/*
 * Immutable result built only through its static factories. Each factory fixes the success flag
 * and the status: 200 for success, and 400, 500 or 503 for failures.
 */
package com.veldevel.ocp.common.response;

import lombok.Getter;

/**
 * Outcome of a call to an outside service: an HTTP-like status code, a message and the data.
 */
@Getter
public class CommonResult<T> {

    private final boolean successful;
    private final int status;
    private final String message;
    private final T data;

    /**
     * Private, so callers cannot combine a success flag with a status that does not match it.
     */
    private CommonResult(boolean successful, int status, String message, T data) {
        this.successful = successful;
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public static <T> CommonResult<T> success(T data) {
        return new CommonResult<>(true, 200, "success", data);
    }

    public static <T> CommonResult<T> badRequest(String message) {
        return new CommonResult<>(false, 400, message, null);
    }

    /**
     * The only failure factory that keeps data; the other failure factories set data to null.
     */
    public static <T> CommonResult<T> internalServerError(String message, T data) {
        return new CommonResult<>(false, 500, message, data);
    }

    public static <T> CommonResult<T> serviceUnavailable(String message) {
        return new CommonResult<>(false, 503, message, null);
    }
}
