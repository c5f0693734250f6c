// Stand-in for the host platform's API (not the host's own code): the host's own error codes.
package com.valtarex.mtp.core.model.exception;

public enum MtpCoreError {
    SERVICE_ENTITY_NOT_FOUND("mtp.core.error.service.entity-not-found");

    private final String programmaticErrorCode;

    MtpCoreError(String programmaticErrorCode) {
        this.programmaticErrorCode = programmaticErrorCode;
    }

    public String getProgrammaticErrorCode() {
        return programmaticErrorCode;
    }

    /**
     * The error with the given code, or null when the code is not one of the host's.
     */
    public static MtpCoreError valueOfProgrammaticErrorCode(String code) {
        for (MtpCoreError error : values()) {
            if (error.programmaticErrorCode.equals(code)) {
                return error;
            }
        }
        return null;
    }
}
