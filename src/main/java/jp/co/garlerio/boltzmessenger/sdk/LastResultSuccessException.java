/*
 * Thrown when a resolution dialog is requested although the last availability check succeeded.
 */
package jp.co.garlerio.boltzmessenger.sdk;

public class LastResultSuccessException extends Exception {
    public LastResultSuccessException() {}
}
