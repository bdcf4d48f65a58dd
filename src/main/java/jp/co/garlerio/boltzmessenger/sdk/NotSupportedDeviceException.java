package jp.co.garlerio.boltzmessenger.sdk;

/**
 * Declared by IServiceManager.setUp for devices that cannot use a push backend.
 */
public class NotSupportedDeviceException extends Exception {
    public NotSupportedDeviceException() {}
}
