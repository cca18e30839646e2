package net.brileno.shard.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates a shard. A shard would contain one or more servers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Shard {

    private String shardId;

    /**
     * Keyed by server name. Stays null until setServers is called.
     */
    private Map<String, ServerInfo> serverInfoMap;

    private String cdaUrl;

    public String getShardId() {
        return shardId;
    }

    public void setShardId(String shardId) {
        this.shardId = shardId;
    }

    /**
     * Get the collection of servers in this shard
     *
     * @return Collection<ServerInfo> List of servers
     */
    @JsonProperty("servers")
    public Collection<ServerInfo> getServers() {
        // This is a live view of the map's values. It is null when setServers was never called, so
        // Jackson then omits "servers".
        return serverInfoMap != null ? serverInfoMap.values() : null;
    }

    /**
     * Build and set the internal map of servers given a list of servers
     *
     * @param servers Collection of servers
     */
    @JsonProperty("servers")
    public void setServers(List<ServerInfo> servers) {
        serverInfoMap = new HashMap<>();
        // A null list throws NullPointerException. Servers that share a name collapse to the last
        // one in the list.
        for (ServerInfo server : servers) {
            serverInfoMap.put(server.getName(), server);
        }
    }

    /**
     * This is an internal method to get the server for the given key out of the set of servers
     *
     * @param key Server key
     * @return ServerInfo Given server info if it exists
     */
    public ServerInfo getServer(String key) {
        // Returns null both when no servers were set and when the name is unknown.
        return serverInfoMap != null ? serverInfoMap.get(key) : null;
    }

    public String getCdaUrl() {
        return cdaUrl;
    }

    public void setCdaUrl(String cdaUrl) {
        this.cdaUrl = cdaUrl;
    }

    @Override
    public String toString() {
        return "Shard{" +
                "shardId='" + shardId + '\'' +
                ", serverInfoMap=" + serverInfoMap +
                ", cdaUrl='" + cdaUrl + '\'' +
                '}';
    }
}
