/*
 * Holds the base URL that BoltzManager joins request paths onto; the deprecated two-argument
 * constructor ignores its second argument.
 */
package jp.co.garlerio.boltzmessenger.sdk;

public class BoltzManagerParameters
{
    private String baseUrl;

    public BoltzManagerParameters(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    @Deprecated
    public BoltzManagerParameters(String baseUrl, String projectNumber)
    {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }
}
