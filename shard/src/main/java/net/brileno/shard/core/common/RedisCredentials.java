package net.brileno.shard.core.common;

/**
 * Where and how RedisServiceImpl connects to Redis. The caller sets every value; a null password
 * sends no AUTH.
 */
public class RedisCredentials {

    private String host;

    private int port;

    /**
     * Connection and socket timeout in milliseconds.
     */
    private int timeout;

    private String password;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
