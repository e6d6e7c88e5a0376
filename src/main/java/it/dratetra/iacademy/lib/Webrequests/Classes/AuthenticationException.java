/*
 * Checked exception carrying a message; its constructor is package-private.
 */
package it.dratetra.iacademy.lib.Webrequests.Classes;

public class AuthenticationException extends Exception {
    AuthenticationException(String message) {
        super(message);
    }
}
