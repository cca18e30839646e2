package net.brileno.shard.core;

import net.brileno.shard.bean.Shard;
import net.brileno.shard.bean.Shards;
import net.brileno.shard.bean.merchant.MerchantShards;

/**
 * An interface to facilitate operations related to shards stored in a data store. This data store could be redis or
 * anything else.
 */
public interface ShardService {

    /**
     * Redis key whose value is the JSON parsed into Shards.
     */
    public static final String ALL_SHARDS_KEY = "all_shards";

    /**
     * Redis key whose value is the JSON of all merchant-to-shard mappings, parsed into
     * MerchantShards.
     */
    public static final String ALL_MERCHANT_SHARDS_KEYS = "all_merchants";

    /**
     * This is the Redis key holding the script's SHA1 digest, not the digest itself. The digest is
     * read first and then run with EVALSHA.
     */
    public static final String ADD_MERCHANT_SHA = "addMerchantSHA";

    /**
     * Get all the shard info from the data store
     *
     * @return All shard info. If there is an issue fetching shard info, ShardAPIException will be thrown.
     */
    public Shards getAllShards();

    /**
     * Get all the cached shard info
     *
     * @return All shard info.
     */
    public Shards getAllCachedShards();

    /**
     * Get the shard info corresponding to the given shard id. If needed, this method will refresh the local shard cache.
     *
     * @param shardId Shard ID whose info is needed.
     * @return Shard Shard data corresponding to the input shard id
     */
    public Shard getShard(String shardId);

    /**
     * Add merchant into current shard
     *
     * @param merchantId DBA of the merchant
     * @return Shard the merchant has been added to
     */
    public Shard addMerchantToCurrentShard(String merchantId);

    /**
     * Get the shard info corresponding to the merchant. If needed, this method will refresh the local merchant shard cache.
     * This method internally uses getShard() on the merchant also. So it automatically updates the local shard cache if
     * needed.
     *
     * @param merchantId Merchant ID whose shard info is needed.
     * @return Shard Shard assigned for the given merchant id.
     */
    public Shard getMerchantShard(String merchantId);

    /**
     * Get all the merchant(s) info from the data store
     *
     * @return All merchant shard info, or null if none is found in the data store.
     */
    public MerchantShards getAllMerchantShards();

    /**
     * Get all the merchants and their shards info
     *
     * @return All merchant info held in the local cache.
     */
    public MerchantShards getAllCachedMerchantShards();

    /**
     * Enable merchant local caching
     *
     * @param enableMerchantCaching Whether merchants' shard info is cached locally
     */
    public void setEnableMerchantCaching(boolean enableMerchantCaching);

    /**
     * Initializer
     */
    public void init();

    /**
     * Release the resources held by the service.
     */
    public void close();

}
