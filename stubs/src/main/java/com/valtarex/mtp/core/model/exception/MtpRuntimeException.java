// Stand-in for the host platform's API (not the host's own code): the host's error, carrying an
// HTTP status and a programmatic error code with its arguments.
package com.valtarex.mtp.core.model.exception;

import java.util.Arrays;

import org.springframework.http.HttpStatus;

public class MtpRuntimeException extends RuntimeException {

    private final HttpStatus status;
    private final String programmaticErrorCode;

    public MtpRuntimeException(Throwable cause, HttpStatus status, String programmaticErrorCode, Object... args) {
        super(args == null || args.length == 0 ? programmaticErrorCode
                : programmaticErrorCode + " " + Arrays.toString(args), cause);
        this.status = status;
        this.programmaticErrorCode = programmaticErrorCode;
    }

    public String getProgrammaticErrorCode() {
        return programmaticErrorCode;
    }

    public HttpStatus getStatus() {
        return status;
    }
}
