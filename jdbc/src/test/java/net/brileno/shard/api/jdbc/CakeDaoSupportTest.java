/*
 * Tests that templates and data sources built for a merchant or a shard actually connect to that
 * shard, against a live Redis and PostgreSQL. setUp writes a two-shard list and two merchant
 * entries into Redis, builds the shard service over Redis and the data source factory over the
 * service. Tests read application_name back to tell the shard a query ran on. tearDown closes the
 * factory before the service, deletes every key setUp wrote and destroys the Redis pool last,
 * since the deletion still needs it.
 */
package net.brileno.shard.api.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CyclicBarrier;

import net.brileno.shard.core.RedisService;
import net.brileno.shard.core.ShardService;
import net.brileno.shard.core.common.RedisCredentials;
import net.brileno.shard.core.common.ShardAPIException;
import net.brileno.shard.core.common.ShardErrors;
import net.brileno.shard.core.impl.InMemoryShardService;
import net.brileno.shard.core.impl.RedisServiceImpl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Two shards on the PostgreSQL at 127.0.0.1:5432, reached as 127.0.0.1 and as localhost; the url
 * pattern names the host as the application name, so a query tells which shard it ran on.
 */
class CakeDaoSupportTest {

    /**
     * Every Redis key setUp writes, so tearDown leaves nothing behind for the next test.
     */
    private static final String[] KEYS = {ShardService.ALL_SHARDS_KEY, "m1", "m2"};
    private static final String WHERE = "select current_setting('application_name')";

    private RedisService redisService;
    private ShardService shardService;
    private AtomikosDataSourceFactory factory;

    @BeforeEach
    void setUp() throws Exception {
        final RedisCredentials credentials = new RedisCredentials();
        credentials.setHost("127.0.0.1");
        credentials.setPort(6379);
        credentials.setTimeout(2000);
        redisService = new RedisServiceImpl(credentials);
        try (Jedis jedis = redisService.getResource()) {
            // Both shards point at the same server under two host names, which is what lets one
            // local database stand in for two distinguishable shards.
            jedis.set(ShardService.ALL_SHARDS_KEY, "{\"shards\":["
                    + "{\"shardId\":\"1\",\"servers\":[{\"name\":\"master\",\"domain\":\"127.0.0.1\",\"port\":5432}]},"
                    + "{\"shardId\":\"2\",\"servers\":[{\"name\":\"master\",\"domain\":\"localhost\",\"port\":5432}]}]}");
            // Merchant entries are keyed by the lowercase merchant id and carry only the shard id;
            // servers come from the shard list.
            jedis.set("m1", "{\"shardId\":\"1\"}");
            jedis.set("m2", "{\"shardId\":\"2\"}");
        }
        // The constructor is package-private; a Spring container reaches it the same way.
        final var constructor = InMemoryShardService.class.getDeclaredConstructor(RedisService.class);
        constructor.setAccessible(true);
        shardService = constructor.newInstance(redisService);
        // close empties the service's caches (InMemoryShardServiceTest checks this), so each test
        // starts with nothing cached.
        shardService.close();

        final Properties xaProperties = new Properties();
        xaProperties.setProperty("url", "jdbc:postgresql://{0}:{1}/test?ApplicationName={0}");
        xaProperties.setProperty("user", "postgres");
        factory = new AtomikosDataSourceFactory(shardService);
        factory.setXaDataSourceClassName("org.postgresql.xa.PGXADataSource");
        factory.setXaProperties(xaProperties);
        // Each shard's data source gets this name plus "_" and the shard id, e.g. "Test_2", as the
        // factory test asserts.
        factory.setUniqueResourceName("Test");
        factory.close();
    }

    @AfterEach
    void tearDown() {
        factory.close();
        shardService.close();
        try (Jedis jedis = redisService.getResource()) {
            jedis.del(KEYS);
        }
        redisService.destroy();
    }

    /**
     * afterPropertiesSet must run before any template is asked for; it rejects a dao with neither
     * factory nor data source.
     */
    private CakeDaoSupport dao() throws Exception {
        final CakeDaoSupport dao = new CakeDaoSupport();
        dao.setDataSourceFactory(factory);
        dao.afterPropertiesSet();
        return dao;
    }

    @Test
    void getJdbcTemplateRunsOnTheMerchantsShard() throws Exception {
        final CakeDaoSupport dao = dao();
        // "M1" still reaches merchant key "m1", so lookup ignores case; getShardedJdbcTemplate
        // takes a shard id instead of a merchant id.
        assertEquals("127.0.0.1", dao.getJdbcTemplate("M1").queryForObject(WHERE, String.class));
        assertEquals("localhost", dao.getJdbcTemplate("m2").queryForObject(WHERE, String.class));
        assertEquals("127.0.0.1", dao.getShardedJdbcTemplate("1").queryForObject(WHERE, String.class));
        assertThrows(ShardAPIException.class, () -> dao.getJdbcTemplate("nobody"));
    }

    @Test
    void factoryBuildsOneDataSourcePerShardAndForgetsThemOnClose() throws Exception {
        // Same instance for both spellings: data sources are built once per shard and reused.
        assertSame(factory.getDataSource("m2"), factory.getDataSource("M2"));
        assertEquals("Test_2", factory.getDataSourceByShard("2").getUniqueResourceName());
        // Shard 1 has not been asked for yet in this test, so lookup by shard only returns data
        // sources already built and never builds one.
        assertNull(factory.getDataSourceByShard("1"));
        assertEquals(ShardErrors.NO_SHARD_INFO_FOUND_FOR_MERCHANT, assertThrows(ShardAPIException.class, () -> factory.getDataSource("nobody")).getErrorCode());

        // The shard cache now holds both shards, and init builds a data source for each.
        factory.close();
        factory.init();
        final Set<String> loaded = factory.getLoadedShardIdSet();
        assertEquals(Set.of("1", "2"), loaded);
        factory.close();
        // The set taken before close is emptied by close, so it is the factory's live set rather
        // than a snapshot.
        assertTrue(loaded.isEmpty());
    }

    @Test
    void concurrentCallersGetTheirOwnMerchantsTemplate() throws Exception {
        final CakeDaoSupport dao = dao();
        // Both threads wait here so their calls overlap.
        final CyclicBarrier start = new CyclicBarrier(2);
        final CompletableFuture<Boolean> other = CompletableFuture.supplyAsync(() -> onOwnShard(dao, "m2", start));
        assertTrue(onOwnShard(dao, "m1", start));
        assertTrue(other.get());
    }

    private boolean onOwnShard(final CakeDaoSupport dao, final String merchantId, final CyclicBarrier start) {
        try {
            start.await();
            // The window between the template's store and its return is short, so it takes many
            // calls to hit it.
            for (int i = 0; i < 500000; i++) {
                // A different data source means the template handed back was the one stored for
                // the other thread's merchant.
                if (dao.getJdbcTemplate(merchantId).getDataSource() != factory.getDataSource(merchantId)) {
                    return false;
                }
            }
            return true;
        } catch (final Exception e) {
            // Wraps the checked exceptions from await so the method fits supplyAsync's supplier.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void factoriesLoadingOneShardTogetherShareOneDataSource() throws Exception {
        // A second factory over the same shard service and settings, to check sharing across
        // factory instances.
        final AtomikosDataSourceFactory second = new AtomikosDataSourceFactory(shardService);
        second.setXaDataSourceClassName(factory.getXaDataSourceClassName());
        second.setXaProperties(factory.getXaProperties());
        second.setUniqueResourceName("Test");
        // Loads the shard cache first, so the two threads race only on building the data source.
        shardService.getMerchantShard("m1");
        final CyclicBarrier start = new CyclicBarrier(2);
        final CompletableFuture<Object> other = CompletableFuture.supplyAsync(() -> {
            try {
                start.await();
                return second.getDataSource("m1");
            } catch (final Exception e) {
                // Returned rather than thrown, so a failure shows up as a failed assertSame.
                return e;
            }
        });
        start.await();
        assertSame(factory.getDataSource("m1"), other.get());
    }

    @Test
    void plainTemplateAndConfigCheck() throws Exception {
        final CakeDaoSupport dao = new CakeDaoSupport();
        // Neither a data source nor a factory is set yet.
        assertThrows(IllegalArgumentException.class, dao::afterPropertiesSet);

        // A plain data source serves the no-argument getJdbcTemplate, without any merchant lookup.
        dao.setDataSource(factory.getDataSource("m1"));
        dao.afterPropertiesSet();
        assertEquals("127.0.0.1", dao.getJdbcTemplate().queryForObject(WHERE, String.class));
    }
}
