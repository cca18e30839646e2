/*
 * Answers shard and merchant-to-shard lookups from two static caches and fills them from Redis
 * through RedisService when a lookup misses. A shard miss re-reads the whole shard list from the
 * all_shards key and merges it into the cache. A merchant miss reads the merchant's own key (the
 * lowercased id) and caches only the shard id it names. That id is then resolved through getShard,
 * so shard details always come from the shard cache. init preloads the shards, and preloads the
 * merchants too when merchant caching is on; close empties both caches.
 */
package net.brileno.shard.core.impl;

import java.text.MessageFormat;

import javax.annotation.PreDestroy;

import net.brileno.shard.bean.Shard;
import net.brileno.shard.bean.Shards;
import net.brileno.shard.bean.merchant.MerchantShards;
import net.brileno.shard.core.RedisService;
import net.brileno.shard.core.ShardService;
import net.brileno.shard.core.common.JsonConverter;
import net.brileno.shard.core.common.ShardAPIException;
import net.brileno.shard.core.common.ShardErrors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryShardService implements ShardService {

    private static final Logger LOGGER = LoggerFactory.getLogger(InMemoryShardService.class);

    /**
     * Both caches are static, so all instances in the JVM share them, and close on any one
     * instance empties them for all.
     */
    private static final MerchantShards MERCHANT_SHARDS = new MerchantShards();

    private static final Shards ALL_SHARDS = new Shards();

    private RedisService redisService;

    /**
     * Whether all merchants' shard info is loaded into the local cache.
     */
    private boolean enableMerchantCaching;

    /**
     * Merchant caching starts off, so setEnableMerchantCaching(true) must be called before init
     * for init to preload merchants.
     */
    InMemoryShardService(final RedisService redisService) {
        this.redisService = redisService;
        enableMerchantCaching = false;
    }

    @Override
    public Shards getAllShards() {

        LOGGER.info("Processing GET all shard info request");

        final String allShardsStr = redisService.get(ALL_SHARDS_KEY);

        if (StringUtils.isEmpty(allShardsStr)) {
            // throwError always throws, so parsing below runs only on a non-empty string.
            throwError(ShardErrors.NO_ALL_SHARD_INFO_FOUND,
                    MessageFormat.format("No shard info found for the key [{0}]", ALL_SHARDS_KEY),
                    ALL_SHARDS_KEY);
        }

        final Shards allShards = JsonConverter.getObjectFromJson(allShardsStr, Shards.class);
        // JsonConverter returns null on unparsable JSON and refresh ignores null, so the cache
        // stays unchanged and null is returned. refresh merges with putAll: shards already cached
        // but absent from the new payload stay cached, and those present are replaced by id.
        ALL_SHARDS.refresh(allShards);
        return allShards;
    }

    @Override
    public Shards getAllCachedShards() {
        return ALL_SHARDS;
    }

    @Override
    public Shard getShard(final String shardId) {

        LOGGER.debug("Processing GET shard info request for ID [{}]", shardId);

        Shard shard = ALL_SHARDS.getShard(shardId);

        // Each miss costs one Redis read of the full list. An id still absent after the resync
        // yields null rather than an error.
        if (shard == null) {
            LOGGER.warn("Cache miss of shard info for id [{}]. Hence re-syncing all shard info", shardId);
            getAllShards();
        }

        return ALL_SHARDS.getShard(shardId);
    }

    @Override
    public Shard addMerchantToCurrentShard(String merchantId) {

        LOGGER.info("Processing add merchant [{}] into the current shard", merchantId);

        if (StringUtils.isBlank(merchantId)) {
            throwError(ShardErrors.SHARD_API_ERROR, "Invalid merchant id provided to add into redis with current shard", merchantId);
        }

        // Lowercasing makes "ABC" and "abc" use the same Redis key and cache entry.
        final String simplifiedMerchantId = StringUtils.lowerCase(merchantId);

        // The script's digest is stored in Redis under this key. If it is missing, evalSha returns
        // null without calling Redis, and the branch below raises
        // FAILED_TO_ADD_MERCHANT_INTO_REDIS.
        String sha1Digest = redisService.get(ShardService.ADD_MERCHANT_SHA);

        final String shardStr = redisService.evalSha(sha1Digest, simplifiedMerchantId);

        Shard shard = null;
        if (StringUtils.isNotBlank(shardStr)) {
            // The returned shard is not put into MERCHANT_SHARDS; a later getMerchantShard loads
            // it from Redis on its first miss.
            shard = JsonConverter.getObjectFromJson(shardStr, Shard.class);
        } else {
            LOGGER.error("An error occurred while Redis EVALSHA on SHA1 Digest [{}], with merchant [{}]", sha1Digest, simplifiedMerchantId);
            throwError(ShardErrors.FAILED_TO_ADD_MERCHANT_INTO_REDIS, MessageFormat.format("An error occurred while adding merchant [{0}] into the redis", merchantId), merchantId);
        }

        return shard;
    }

    @Override
    public Shard getMerchantShard(final String merchantId) {

        LOGGER.debug("Processing GET shard info request for Merchant ID [{}]", merchantId);

        if (StringUtils.isBlank(merchantId)) {
            throwError(ShardErrors.SHARD_API_ERROR, "Invalid Merchant ID provided", merchantId);
        }

        final String simplifiedMerchantId = StringUtils.lowerCase(merchantId);

        if (!MERCHANT_SHARDS.containsKey(simplifiedMerchantId)) {

            LOGGER.warn("Cache miss of merchant's shard info for id [{}]. Hence fetching from the redis", simplifiedMerchantId);

            final String shardStr = redisService.get(simplifiedMerchantId);

            Shard shard = null;
            if (StringUtils.isNotBlank(shardStr)) {
                shard = JsonConverter.getObjectFromJson(shardStr, Shard.class);
            }

            // A merchant unknown to Redis is not cached, so every lookup for it reads Redis again.
            if (shard != null && StringUtils.isNotBlank(shard.getShardId())) {
                MERCHANT_SHARDS.put(simplifiedMerchantId, shard.getShardId());
            }
        }

        final String shardId = MERCHANT_SHARDS.getShardId(simplifiedMerchantId);

        // Covers both a merchant that was never found and an entry cached with a blank shard id
        // (for example, one loaded through refresh); either one is removed and yields null.
        if (StringUtils.isBlank(shardId)) {
            LOGGER.warn("No shard info found for the Merchant ID [{}]. Removing this from the cache", simplifiedMerchantId);
            MERCHANT_SHARDS.remove(simplifiedMerchantId);
            return null;
        }

        // The merchant JSON contributes only its shard id; if that id is missing from all_shards
        // even after a resync, the result is null.
        return getShard(shardId);
    }

    @Override
    public MerchantShards getAllMerchantShards() {

        LOGGER.info("Processing GET all merchant shard info request with in-memory caching enabled = [{}]", enableMerchantCaching);

        final String allMerchantShard = redisService.get(ALL_MERCHANT_SHARDS_KEYS);

        if (StringUtils.isEmpty(allMerchantShard)) {
            LOGGER.warn("No merchant shard info found for the key [{}]", ALL_MERCHANT_SHARDS_KEYS);
            return null;
        }

        final MerchantShards merchantShards = JsonConverter.getObjectFromJson(allMerchantShard, MerchantShards.class);

        // Caching depends on the flag, but the parsed result is returned either way; unparsable
        // JSON gives null.
        if (enableMerchantCaching && merchantShards != null) {
            LOGGER.info("Local caching is set to [TRUE] for all merchants' shard info");
            MERCHANT_SHARDS.refresh(merchantShards);
        }

        return merchantShards;
    }

    @Override
    public MerchantShards getAllCachedMerchantShards() {
        return MERCHANT_SHARDS;
    }

    @Override
    public void setEnableMerchantCaching(boolean enableMerchantCaching) {
        this.enableMerchantCaching = enableMerchantCaching;
    }

    @Override
    public void init() {
        try {

            LOGGER.info("Initializing in-memory shard service with merchant local cache enabled [{}] at startup", enableMerchantCaching);

            getAllShards();

            if (enableMerchantCaching) {
                getAllMerchantShards();
            }

        } catch (RuntimeException ex) {
            // Failures, including ShardAPIException, are only logged, so startup continues with
            // empty caches and later lookups fill them on their first miss.
            LOGGER.error("In-memory shard service Initialization failed", ex);
        }
    }

    /**
     * Clear the local shard and merchant caches.
     */
    @Override
    @PreDestroy
    public void close() {
        LOGGER.info("Destroying in-memory shard service gracefully");
        ALL_SHARDS.clear();
        MERCHANT_SHARDS.clear();
    }

    /**
     * The merchantId argument becomes the exception's shardKey, whatever kind of key the caller
     * passes.
     */
    private void throwError(String errorCode, String msg, String merchantId) {
        LOGGER.error(msg);
        throw new ShardAPIException(errorCode, msg, merchantId);
    }

}
