package net.brileno.shard.bean.merchant;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A bean class to represent merchant shard info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MerchantShards {

    /**
     * Keyed by merchant id exactly as given. InMemoryShardService always passes lowercased ids to
     * put and lookups.
     */
    private Map<String, MerchantShard> merchantShardInfoMap = new HashMap<>();

    /**
     * Get the collection of merchants and their respective shards
     *
     * @return Collection<MerchantShard> Collection of merchants and their corresponding shard ids
     */
    @JsonProperty("merchants")
    public Collection<MerchantShard> getMerchantShards() {
        // This is a live view, so later put, remove, refresh or clear calls show through it.
        return merchantShardInfoMap.values();
    }

    /**
     * Take a given list of merchants with corresponding shard info and build an internal map out of it
     *
     * @param merchantShards Collection of merchants and their corresponding shard ids
     */
    @JsonProperty("merchants")
    public void setMerchantShards(List<MerchantShard> merchantShards) {
        // Replaces the whole map. Duplicate merchant ids keep the last entry, and a null list
        // throws NullPointerException.
        merchantShardInfoMap = new HashMap<>();
        for (MerchantShard merchantShard : merchantShards) {
            merchantShardInfoMap.put(merchantShard.getMerchantId(), merchantShard);
        }
    }

    /**
     * Get the shard info corresponding to the given merchant id
     *
     * @param merchantId Id of the merchant whose shard info is needed.
     * @return MerchantShard If shard info exists for the merchant id.
     */
    public MerchantShard getMerchantShard(String merchantId) {
        return merchantShardInfoMap.get(merchantId);
    }

    /**
     * Check if the shard info for a merchant exists
     *
     * @param merchantId Id of the merchant
     * @return boolean Whether shard info exists for the provided merchant id
     */
    public boolean containsKey(String merchantId) {
        // Also true for a key stored with a null value or a null shard id.
        return merchantShardInfoMap.containsKey(merchantId);
    }

    /**
     * Add the merchant shard info to the local cache
     *
     * @param merchantId Id of the merchant
     * @param shardId Id of the shard corresponding to the merchant
     */
    public void put(String merchantId, String shardId) {
        // The merchant id ends up both as the map key and inside the stored MerchantShard.
        put(merchantId, new MerchantShard(merchantId, shardId));
    }

    /**
     * Add the merchant shard info to the local cache
     *
     * @param merchantId Id of the merchant
     * @param merchantShard Shard info corresponding to the merchant
     */
    public void put(String merchantId, MerchantShard merchantShard) {
        // The key comes from merchantId, not from merchantShard, so the two are not forced to
        // agree.
        merchantShardInfoMap.put(merchantId, merchantShard);
    }

    /**
     * Get merchant's shard id if it exists in the local cache
     *
     * @param merchantId Id of the merchant
     * @return String corresponding shard id
     */
    public String getShardId(String merchantId) {
        MerchantShard merchantShard = merchantShardInfoMap.get(merchantId);
        // Returns null both for an unknown merchant and for a cached entry that has no shard id.
        return (merchantShard != null) ? merchantShard.getShardId() : null;
    }

    /**
     * Remove the shard info from the local cache
     *
     * @param merchantId Id of the merchant
     */
    public void remove(String merchantId) {
        merchantShardInfoMap.remove(merchantId);
    }

    /**
     * This is an internal map which needs to be ignored by Jackson mapper
     *
     * @return Map<String, MerchantShard> Map of merchants and their shard info
     */
    @JsonIgnore
    public Map<String,MerchantShard> getMerchantShardInfoMap() {
        // Returns the backing map itself. refresh on another instance copies its entries straight
        // from here.
        return merchantShardInfoMap;
    }

    /**
     * Update the local cache with the input merchants and their shards info
     *
     * @param merchantShards Merchants and their shard info to add to the local cache
     */
    public void refresh(MerchantShards merchantShards) {
        // Merges only. Entries missing from the input are kept, and entries present overwrite
        // cached ones with the same key.
        if (merchantShards != null) {
            merchantShardInfoMap.putAll(merchantShards.getMerchantShardInfoMap());
        }
    }

    /**
     * Clear the local cache
     */
    public void clear() {
        merchantShardInfoMap.clear();
    }

    @Override
    public String toString() {
        return "MerchantShards{" +
                "merchantShardInfoMap=" + merchantShardInfoMap +
                '}';
    }
}
