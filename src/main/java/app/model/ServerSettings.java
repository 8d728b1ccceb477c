package app.model;

import java.io.Serializable;

/**
 * Plain holder of connection settings. Every field stays null or zero until set, and no setter
 * checks its argument. Being Serializable, renaming or retyping a field changes the serialized
 * form.
 */
public class ServerSettings implements Serializable, Cloneable {

    private String title;

    private String host;

    private int port;

    private String address;

    private int timeout;

    private String user;

    private String password;

    private long timestamp;

    private int retryCount;

    private String path;

    private String label;

    /**
     * Shallow copy via Object.clone. The copy shares the String references, which are immutable,
     * so later setter calls on one copy never show in the other.
     */
    @Override
    public ServerSettings clone() throws CloneNotSupportedException {
        return (ServerSettings)super.clone();
    }

    public String getPassword() {
        return password;
    }

    public int getTimeout() {
        return timeout;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getPath() {
        return path;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    public String getLabel() {
        return label;
    }

    public void setUser(String aUser) {
        user = aUser;
    }

    public void setPassword(String aPassword) {
        password = aPassword;
    }

    public void setTimeout(int aTimeout) {
        timeout = aTimeout;
    }

    public void setTimestamp(long aT) {
        timestamp = aT;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
