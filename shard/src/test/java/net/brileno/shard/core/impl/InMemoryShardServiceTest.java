/*
 * Runs InMemoryShardService against a live Redis, checking how its shard and merchant caches fill
 * from Redis, when lookups reload, which inputs fail with which ShardErrors code, and how the Lua
 * script adds a merchant. setUp builds the service on a fresh pool, empties its caches with close
 * and writes the two-shard list; tearDown closes the service, deletes every key in KEYS and
 * destroys the pool. The caches start empty in each test, so a test can tell which calls filled
 * them.
 */
package net.brileno.shard.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.brileno.shard.bean.Shard;
import net.brileno.shard.bean.Shards;
import net.brileno.shard.core.ShardService;
import net.brileno.shard.core.common.RedisCredentials;
import net.brileno.shard.core.common.ShardAPIException;
import net.brileno.shard.core.common.ShardErrors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Runs the shard service against the Redis on 127.0.0.1:6379.
 */
class InMemoryShardServiceTest {

    /**
     * Both shards point at the local server, told apart only by host name.
     */
    static final String SHARD_1 = "{\"shardId\":\"1\",\"servers\":[{\"name\":\"master\",\"domain\":\"127.0.0.1\",\"port\":5432}]}";
    static final String SHARD_2 = "{\"shardId\":\"2\",\"servers\":[{\"name\":\"master\",\"domain\":\"localhost\",\"port\":5432}]}";
    static final String ALL_SHARDS = "{\"numberOfShards\":2,\"shards\":[" + SHARD_1 + "," + SHARD_2 + "]}";
    /**
     * Every key any test here may write, including the script digest key, the current shard and
     * the merchant the add test creates.
     */
    static final String[] KEYS = {ShardService.ALL_SHARDS_KEY, ShardService.ALL_MERCHANT_SHARDS_KEYS, "m1", "m2",
            ShardService.ADD_MERCHANT_SHA, "current_shard", "new"};

    /**
     * Also used by RedisServiceImplTest, so both test classes reach the same local Redis.
     */
    static RedisServiceImpl redis() {
        final RedisCredentials credentials = new RedisCredentials();
        credentials.setHost("127.0.0.1");
        credentials.setPort(6379);
        credentials.setTimeout(2000);
        return new RedisServiceImpl(credentials);
    }

    private RedisServiceImpl redisService;
    private InMemoryShardService service;

    @BeforeEach
    void setUp() {
        redisService = redis();
        service = new InMemoryShardService(redisService);
        service.close();
        set(ShardService.ALL_SHARDS_KEY, ALL_SHARDS);
    }

    @AfterEach
    void tearDown() {
        service.close();
        del(KEYS);
        redisService.destroy();
    }

    private void set(String key, String value) {
        try (Jedis jedis = redisService.getResource()) {
            jedis.set(key, value);
        }
    }

    private void del(String... keys) {
        try (Jedis jedis = redisService.getResource()) {
            jedis.del(keys);
        }
    }

    @Test
    void getAllShardsParsesAndMergesIntoTheCache() {
        final Shards shards = service.getAllShards();
        assertEquals(2, shards.getNumberOfShards());
        assertEquals("localhost", shards.getShard("2").getServer("master").getDomain());
        assertEquals("5432", shards.getShard("2").getServer("master").getPort());

        set(ShardService.ALL_SHARDS_KEY, "{\"shards\":[{\"shardId\":\"3\"}]}");
        service.getAllShards();
        assertEquals(3, service.getAllCachedShards().getMapOfShards().size());
    }

    @Test
    void getAllShardsThrowsWhenTheKeyIsMissingOrEmpty() {
        set(ShardService.ALL_SHARDS_KEY, "");
        assertEquals(ShardErrors.NO_ALL_SHARD_INFO_FOUND, assertThrows(ShardAPIException.class, service::getAllShards).getErrorCode());
        del(ShardService.ALL_SHARDS_KEY);
        // With the cache empty, getShard has to reload the list, so a missing key surfaces here
        // too.
        assertEquals(ShardErrors.NO_ALL_SHARD_INFO_FOUND, assertThrows(ShardAPIException.class, () -> service.getShard("1")).getErrorCode());
    }

    @Test
    void getShardReloadsOnAMissAndGivesNullForAnUnknownId() {
        // Nothing is loaded until a lookup misses.
        assertTrue(service.getAllCachedShards().getMapOfShards().isEmpty());
        assertEquals("127.0.0.1", service.getShard("1").getServer("master").getDomain());
        assertEquals(2, service.getAllCachedShards().getMapOfShards().size());
        // The miss on shard 1 reloaded both shards; shard 9 is still absent after loading and
        // gives null.
        assertNull(service.getShard("9"));
    }

    @Test
    void getMerchantShardLowercasesTheIdAndAnswersFromTheShardCache() {
        set("m1", "{\"shardId\":\"1\"}");
        // "M1" is looked up as key "m1"; the stored value has only a shard id, so the servers come
        // from the shard cache.
        final Shard shard = service.getMerchantShard("M1");
        assertEquals("1", shard.getShardId());
        assertEquals("127.0.0.1", shard.getServer("master").getDomain());
        assertEquals("1", service.getAllCachedMerchantShards().getShardId("m1"));

        // An unknown merchant gives null and leaves no entry in the merchant cache; a blank id is
        // an error instead.
        assertNull(service.getMerchantShard("unknown"));
        assertFalse(service.getAllCachedMerchantShards().containsKey("unknown"));
        assertEquals(ShardErrors.SHARD_API_ERROR, assertThrows(ShardAPIException.class, () -> service.getMerchantShard(" ")).getErrorCode());
    }

    @Test
    void getAllMerchantShardsCachesOnlyWhenEnabled() {
        // No merchant list in Redis yet, so null.
        assertNull(service.getAllMerchantShards());

        set(ShardService.ALL_MERCHANT_SHARDS_KEYS, "{\"merchants\":[{\"merchantId\":\"m1\",\"shardId\":\"1\"},{\"merchantId\":\"m2\",\"shardId\":\"2\"}]}");
        assertEquals("2", service.getAllMerchantShards().getShardId("m2"));
        // With merchant caching off the list is returned but not kept.
        assertTrue(service.getAllCachedMerchantShards().getMerchantShardInfoMap().isEmpty());

        service.setEnableMerchantCaching(true);
        service.getAllMerchantShards();
        assertEquals("2", service.getAllCachedMerchantShards().getShardId("m2"));
        // Answered from the merchant cache filled just above, since Redis has no "m2" key.
        assertEquals("2", service.getMerchantShard("m2").getShardId());
    }

    @Test
    void initPreloadsAndCloseEmptiesTheCaches() {
        set(ShardService.ALL_MERCHANT_SHARDS_KEYS, "{\"merchants\":[{\"merchantId\":\"m1\",\"shardId\":\"1\"}]}");
        service.setEnableMerchantCaching(true);
        // init loads both the shard list and, with caching enabled, the merchant list.
        service.init();
        assertEquals(2, service.getAllCachedShards().getMapOfShards().size());
        assertEquals("1", service.getAllCachedMerchantShards().getShardId("m1"));

        service.close();
        assertTrue(service.getAllCachedShards().getMapOfShards().isEmpty());
        assertTrue(service.getAllCachedMerchantShards().getMerchantShardInfoMap().isEmpty());

        del(ShardService.ALL_SHARDS_KEY);
        // With the shard list gone init neither throws nor fills the cache.
        service.init();
        assertTrue(service.getAllCachedShards().getMapOfShards().isEmpty());
    }

    @Test
    void addMerchantToCurrentShardRunsTheShippedScript() throws IOException {
        final String script;
        // The script ships as a test resource; the service runs it by the digest stored under
        // ADD_MERCHANT_SHA.
        try (InputStream in = getClass().getResourceAsStream("/add_merchant.lua")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        set("current_shard", "2");
        // Without a stored digest the add fails with FAILED_TO_ADD_MERCHANT_INTO_REDIS.
        assertEquals(ShardErrors.FAILED_TO_ADD_MERCHANT_INTO_REDIS,
                assertThrows(ShardAPIException.class, () -> service.addMerchantToCurrentShard("New")).getErrorCode());

        try (Jedis jedis = redisService.getResource()) {
            jedis.set(ShardService.ADD_MERCHANT_SHA, jedis.scriptLoad(script));
        }
        // The merchant goes to the shard named by "current_shard", here 2, and comes back with
        // that shard's servers.
        final Shard shard = service.addMerchantToCurrentShard("NEW");
        assertEquals("2", shard.getShardId());
        assertEquals("localhost", shard.getServer("master").getDomain());
        assertEquals("2", service.getMerchantShard("New").getShardId());
        // The merchant list key was absent at the start of this test, so the add also wrote the
        // new merchant there, under the lowercase id.
        assertEquals("2", service.getAllMerchantShards().getShardId("new"));

        // An empty merchant id is refused before any script runs.
        assertEquals(ShardErrors.SHARD_API_ERROR, assertThrows(ShardAPIException.class, () -> service.addMerchantToCurrentShard("")).getErrorCode());
    }
}
