/*
 * Stand-in for the AirIoT driver SDK (new generation, cn.airiot.sdk.driver): the configuration the
 * platform hands a driver instance: its own config, and its tables (models) with their devices.
 */
package cn.airiot.sdk.driver;

import java.util.List;

public class DriverConfig<C> {

    private String id;
    private C config;
    private List<Table<C>> tables;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public C getConfig() {
        return config;
    }

    public void setConfig(C config) {
        this.config = config;
    }

    public List<Table<C>> getTables() {
        return tables;
    }

    public void setTables(List<Table<C>> tables) {
        this.tables = tables;
    }

    public static class Table<C> {

        private String id;
        private C config;
        private List<Device<C>> devices;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public C getConfig() {
            return config;
        }

        public void setConfig(C config) {
            this.config = config;
        }

        public List<Device<C>> getDevices() {
            return devices;
        }

        public void setDevices(List<Device<C>> devices) {
            this.devices = devices;
        }
    }

    public static class Device<C> {

        private String id;
        private C config;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public C getConfig() {
            return config;
        }

        public void setConfig(C config) {
            this.config = config;
        }
    }
}
