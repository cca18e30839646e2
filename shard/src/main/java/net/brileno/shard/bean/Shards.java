package net.brileno.shard.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A bean class which represents a collection of shards.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Shards {

    /**
     * Taken as given from JSON. It is never checked against the map and is not changed by refresh.
     */
    private int numberOfShards;

    private Map<String, Shard> mapOfShards = new HashMap<>();

    public int getNumberOfShards() {
        return numberOfShards;
    }

    public void setNumberOfShards(int numberOfShards) {
        this.numberOfShards = numberOfShards;
    }

    /**
     * Get the collection of shards
     *
     * @return Collection<Shard> Collection of shards
     */
    @JsonProperty("shards")
    public Collection<Shard> getShards() {
        // This is a live view, so later refresh or clear calls change what a caller holding it
        // sees.
        return mapOfShards.values();
    }

    /**
     * Takes a list of shards as input and builds the map of shards.
     *
     * @param shards Collection of shards
     */
    @JsonProperty("shards")
    public void setShards(List<Shard> shards) {
        // Replaces the map rather than merging into it. Shards with a duplicate id keep the last
        // one, and a null list throws NullPointerException.
        mapOfShards = new HashMap<>();
        for (Shard shard : shards) {
            mapOfShards.put(shard.getShardId(), shard);
        }
    }

    /**
     * Get the shard given shard id
     *
     * @param shardId Id of the shard
     * @return Shard Given shard if exists
     */
    public Shard getShard(String shardId) {
        return mapOfShards.get(shardId);
    }

    /**
     * This is an internal usage. Hence Jackson mapper should ignore this one.
     *
     * @return Map<String, Shard> Map of shards
     */
    @JsonIgnore
    public Map<String, Shard> getMapOfShards() {
        // Returns the backing map itself, so changes by the caller alter this object.
        return mapOfShards;
    }

    /**
     * Update the local shard cache with the input shard info
     *
     * @param shards New set of shards
     */
    public void refresh(Shards shards) {
        // Merges only. Shards missing from the input stay cached, and shards present overwrite the
        // cached entries with the same id.
        if (shards != null)
            mapOfShards.putAll(shards.getMapOfShards());
    }

    /**
     * Clear the local shard cache
     */
    public void clear() {
        mapOfShards.clear();
    }

    @Override
    public String toString() {
        return "Shards{" +
                "numberOfShards=" + numberOfShards +
                ", mapOfShards=" + mapOfShards +
                '}';
    }
}
