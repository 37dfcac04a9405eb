/*
 * Connection parameters for an OPC UA endpoint: the URL, security mode, security policy and the
 * user name and password. Settings extends this class, and connectionKey turns the five values
 * into one string so that equal parameter sets can be recognised.
 */
package iot.tmis.top.models;

public class ConnectionSetting {
    private String endPointUrl;
    private String securityMode;
    private String securityPolicy;
    private String providerUserName;
    private String providerPassword;


    public ConnectionSetting() {
    }

    /**
     * Only five of the eleven arguments are kept: endpoint URL, security mode, security policy,
     * user name and password. Model, application name and URI, interval, model value and value are
     * accepted here but not stored.
     */
    public ConnectionSetting(String model, String endPointUrl, String securityMode, String securityPolicy,
                             String applicationName, String applicationUri, String providerUserName,
                             String providerPassword, Double interval, Object modelValue, Object value) {
        this.endPointUrl = endPointUrl;
        this.securityMode = securityMode;
        this.securityPolicy = securityPolicy;
        this.providerUserName = providerUserName;
        this.providerPassword = providerPassword;
    }

    public String getEndPointUrl() {
        return endPointUrl;
    }

    public void setEndPointUrl(String endPointUrl) {
        this.endPointUrl = endPointUrl;
    }

    public String getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(String securityMode) {
        this.securityMode = securityMode;
    }

    public String getSecurityPolicy() {
        return securityPolicy;
    }

    public void setSecurityPolicy(String securityPolicy) {
        this.securityPolicy = securityPolicy;
    }

    public String getProviderUserName() {
        return providerUserName;
    }

    public void setProviderUserName(String providerUserName) {
        this.providerUserName = providerUserName;
    }

    public String getProviderPassword() {
        return providerPassword;
    }

    public void setProviderPassword(String providerPassword) {
        this.providerPassword = providerPassword;
    }

    /**
     * Joins the five fields with a single backslash (the Java literal "\\" is one character), and
     * a null field prints as "null". Two settings with the same five values give equal keys. A
     * field that itself contains a backslash can make different settings give the same key.
     */
    public String connectionKey() {
        return endPointUrl + "\\" + securityMode + "\\" + securityPolicy + "\\" + providerUserName + "\\" + providerPassword;
    }

    @Override
    public String toString() {
        return "Settings{" +
                ", endPointUrl='" + endPointUrl + '\'' +
                ", securityMode='" + securityMode + '\'' +
                ", securityPolicy='" + securityPolicy + '\'' +
                ", providerUserName='" + providerUserName + '\'' +
                ", providerPassword='" + providerPassword + '\'' +
                '}';
    }
}
