/*
 * Implemented by the Application class, so services can reach the shared BoltzManager by casting
 * getApplication().
 */
package jp.co.garlerio.boltzmessenger.sdk;

public interface IBoltzApplication {
    BoltzManager getBoltzManager();
}
