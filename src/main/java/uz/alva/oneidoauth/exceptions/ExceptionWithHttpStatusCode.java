/*
 * Unchecked error whose message is a key such as user.not.found, thrown by EimzoService.
 */
package uz.alva.oneidoauth.exceptions;

public class ExceptionWithHttpStatusCode extends RuntimeException {

    public ExceptionWithHttpStatusCode(String message) {
        super(message);
    }

    public ExceptionWithHttpStatusCode(Throwable cause) {
        super(cause);
    }
}
