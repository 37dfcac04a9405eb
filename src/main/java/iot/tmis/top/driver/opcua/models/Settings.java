/*
 * Connection settings for one OPC UA device: the endpoint URL, security mode and policy, optional
 * login credentials, polling interval, item prefix and network. AbstractOpcUaClient.getEndpoint
 * reads the URL, mode and policy to choose a server endpoint. buildConfig reads the credentials.
 * merge lets a more specific Settings keep its own values and inherit the rest from another.
 */
package iot.tmis.top.driver.opcua.models;

public class Settings {
    /**
     * The password is used for login only when both it and the user name contain text. buildConfig
     * trims both before building the UsernameProvider.
     */
    private String providerPassword;
    private String providerUserName;
    /**
     * Resolved through OpcuaUtils.getMessageSecurityMode. Together with securityPolicy, it must
     * match an endpoint the server lists, or getEndpoint throws.
     */
    private String securityMode;
    private Double interval;
    private String securityPolicy;
    private String itemPrefix;
    /**
     * This URL is used to query the server's endpoint list. When replaceURL is on, it is also the
     * URL written into the chosen endpoint.
     */
    private String endPointUrl;
    private Network network;

    public Settings() {
    }

    public Settings(String providerPassword, String providerUserName, String securityMode, Double interval, String securityPolicy, String itemPrefix, String endPointUrl, Network network) {
        this.providerPassword = providerPassword;
        this.providerUserName = providerUserName;
        this.securityMode = securityMode;
        this.interval = interval;
        this.securityPolicy = securityPolicy;
        this.itemPrefix = itemPrefix;
        this.endPointUrl = endPointUrl;
        this.network = network;
    }

    public String getProviderPassword() {
        return providerPassword;
    }

    public void setProviderPassword(String providerPassword) {
        this.providerPassword = providerPassword;
    }

    public String getProviderUserName() {
        return providerUserName;
    }

    public void setProviderUserName(String providerUserName) {
        this.providerUserName = providerUserName;
    }

    public String getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(String securityMode) {
        this.securityMode = securityMode;
    }

    public Double getInterval() {
        return interval;
    }

    public void setInterval(Double interval) {
        this.interval = interval;
    }

    public String getSecurityPolicy() {
        return securityPolicy;
    }

    public void setSecurityPolicy(String securityPolicy) {
        this.securityPolicy = securityPolicy;
    }

    public String getItemPrefix() {
        return itemPrefix;
    }

    public void setItemPrefix(String itemPrefix) {
        this.itemPrefix = itemPrefix;
    }

    public String getEndPointUrl() {
        return endPointUrl;
    }

    public void setEndPointUrl(String endPointUrl) {
        this.endPointUrl = endPointUrl;
    }

    public Network getNetwork() {
        return network;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    /**
     * Fills only the fields that are still null, taking them from the target, so values already
     * set here win. An empty string counts as set. Example: this object has securityMode "None"
     * and interval null, and the target has securityMode "Sign" and interval 2.0. Afterwards
     * securityMode stays "None" and interval becomes 2.0. Network is taken as a whole object by
     * reference, not merged field by field.
     */
    public void merge(Settings target) {
        if (target == null) {
            return;
        }
        if (providerPassword == null) {
            this.providerPassword = target.getProviderPassword();
        }
        if (providerUserName == null) {
            this.providerUserName = target.getProviderUserName();
        }
        if (securityMode == null) {
            this.securityMode = target.getSecurityMode();
        }
        if (interval == null) {
            this.interval = target.getInterval();
        }
        if (securityPolicy == null) {
            this.securityPolicy = target.getSecurityPolicy();
        }
        if (itemPrefix == null) {
            this.itemPrefix = target.getItemPrefix();
        }
        if (endPointUrl == null) {
            this.endPointUrl = target.getEndPointUrl();
        }
        if (network == null) {
            this.network = target.getNetwork();
        }
    }

    @Override
    public String toString() {
        return "Settings{" +
                "providerPassword='" + providerPassword + '\'' +
                ", providerUserName='" + providerUserName + '\'' +
                ", securityMode='" + securityMode + '\'' +
                ", interval=" + interval +
                ", securityPolicy='" + securityPolicy + '\'' +
                ", itemPrefix='" + itemPrefix + '\'' +
                ", endPointUrl='" + endPointUrl + '\'' +
                ", network=" + network +
                '}';
    }
}
