/*
 * Full client settings, adding model, application name and URI, polling interval, values, an
 * overwrite flag and an item prefix to the inherited connection fields. updateFrom lets a more
 * specific Settings keep its own values and take defaults from another instance. isOverWrite hides
 * the unset state from callers by reporting false.
 */
package iot.tmis.top.models;

public class Settings extends ConnectionSetting {


    private String model;

    private String applicationName;
    private String applicationUri;

    private Double interval;

    private Object value;
    private Object modelValue;

    /**
     * Boxed so that null can mean "not set", which updateFrom checks for before taking a value
     * from the other settings.
     */
    private Boolean overWrite;

    private String itemPrefix;

    /**
     * Copies a field from the argument only where this object's value is null, so values already
     * set are never replaced. Model, application name, application URI and value are never copied.
     * A null argument throws NullPointerException only when at least one field here is still
     * unset.
     */
    public void updateFrom(Settings settings) {
        if (null == this.getEndPointUrl()) {
            this.setEndPointUrl(settings.getEndPointUrl());
        }
        if (null == this.getSecurityMode()) {
            this.setSecurityMode(settings.getSecurityMode());
        }
        if (null == this.getSecurityPolicy()) {
            this.setSecurityPolicy(settings.getSecurityPolicy());
        }
        if (null == this.getProviderPassword()) {
            this.setProviderPassword(settings.getProviderPassword());
        }
        if (null == this.getProviderUserName()) {
            this.setProviderUserName(settings.getProviderUserName());
        }

        if (null == this.getInterval()) {
            this.setInterval(settings.getInterval());
        }
        if (null == this.getModelValue()) {
            this.setModelValue(settings.getModelValue());
        }

        // Reads the field directly, because isOverWrite() turns null into false and would hide
        // that the flag was unset. Afterwards the flag is never null. For example, if this flag is
        // null and the other is true, the result is true; if the other is null or false, the
        // result is false.
        if (null == this.overWrite) {
            if (null != settings.isOverWrite() && settings.isOverWrite()) {
                this.setOverWrite(true);
            } else {
                this.setOverWrite(false);
            }
        }
        if (null == this.getItemPrefix()) {
            this.setItemPrefix(settings.getItemPrefix());
        }

    }


    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationUri() {
        return applicationUri;
    }

    public void setApplicationUri(String applicationUri) {
        this.applicationUri = applicationUri;
    }

    public Double getInterval() {
        return interval;
    }

    public void setInterval(Double interval) {
        this.interval = interval;
    }

    public Object getModelValue() {
        return modelValue;
    }

    public void setModelValue(Object modelValue) {
        this.modelValue = modelValue;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Returns false for an unset flag, so a caller can unbox the result without a null check.
     * toString prints the raw field, so it can still show null.
     */
    public Boolean isOverWrite() {
        if (null == overWrite) {
            return false;
        }
        return overWrite;
    }

    public void setOverWrite(Boolean overWrite) {
        this.overWrite = overWrite;
    }

    public String getItemPrefix() {
        return itemPrefix;
    }

    public void setItemPrefix(String itemPrefix) {
        this.itemPrefix = itemPrefix;
    }


    @Override
    public String toString() {
        return "Settings{" +
                "model='" + model + '\'' +
                ", endPointUrl='" + getEndPointUrl() + '\'' +
                ", securityMode='" + getSecurityMode() + '\'' +
                ", securityPolicy='" + getSecurityPolicy() + '\'' +
                ", applicationName='" + applicationName + '\'' +
                ", applicationUri='" + applicationUri + '\'' +
                ", providerUserName='" + getProviderUserName() + '\'' +
                ", providerPassword='" + getProviderPassword() + '\'' +
                ", interval=" + interval +
                ", modelValue=" + modelValue +
                ", value=" + value +
                ", overWrite=" + overWrite +
                ", itemPrefix=" + itemPrefix +
                '}';
    }
}
