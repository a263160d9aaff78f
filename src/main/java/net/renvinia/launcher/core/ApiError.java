package net.renvinia.launcher.core;

/** A server refusal carrying the status code and a readable message. */
public class ApiError extends Exception {
    public final int status;

    public ApiError(int status, String message) {
        super(message);
        this.status = status;
    }

    /** 428 carries a captcha challenge even though the body is an error object. */
    public static final class CaptchaRequired extends ApiError {
        public final String captchaUrl;
        public final String challenge;

        public CaptchaRequired(String message, String captchaUrl, String challenge) {
            // The status is always 428, whatever the reply said.
            super(428, message);
            this.captchaUrl = captchaUrl;
            this.challenge = challenge;
        }
    }

    /**
     * 409: the account is already playing elsewhere. Keeps the server's own
     * message next to the fixed text.
     */
    public static final class AlreadyPlaying extends ApiError {
        public final String serverMessage;

        public AlreadyPlaying(String serverMessage) {
            // getMessage() returns the fixed TEXT; the server's own wording is kept only in
            // serverMessage.
            super(409, TEXT);
            this.serverMessage = serverMessage;
        }

        /** The fixed message of this error. */
        public static final String TEXT =
                "This account is already playing on another device.";
    }

    /** True when the stored session is no longer valid and a login is due. */
    public boolean sessionInvalid() {
        // Only 401 counts; every other status, 403 included, returns false.
        return status == 401;
    }
}
