package net.brileno.shard.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Encapsulates one server of a shard, read from the shard's "servers" array.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServerInfo {

    /**
     * Key of the server within its shard, e.g. "master".
     */
    private String name;

    private String domain;

    /**
     * Kept as text, so a url pattern filled through MessageFormat gets "5432" rather than "5,432".
     * A JSON number is read into it as well.
     */
    private String port;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    @Override
    public String toString() {
        return "ServerInfo{" +
                "name='" + name + '\'' +
                ", domain='" + domain + '\'' +
                ", port='" + port + '\'' +
                '}';
    }
}
