/*
 * Checks RedisServiceImpl's get and evalSha against a live Redis, then that after destroy a blank
 * key or digest still yields null while a real key fails.
 */
package net.brileno.shard.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * Runs RedisServiceImpl against the Redis on 127.0.0.1:6379.
 */
class RedisServiceImplTest {

    @Test
    void getEvalShaAndDestroy() {
        final RedisServiceImpl redisService = InMemoryShardServiceTest.redis();
        final String digest;
        try (Jedis jedis = redisService.getResource()) {
            jedis.set("redis_service_test", "value");
            // The script echoes its first argument, so evalSha(digest, "abc") returning "got abc"
            // shows extra arguments reach it as ARGV.
            digest = jedis.scriptLoad("return 'got ' .. ARGV[1]");
        }
        assertEquals("value", redisService.get("redis_service_test"));
        assertEquals("got abc", redisService.evalSha(digest, "abc"));
        try (Jedis jedis = redisService.getResource()) {
            jedis.del("redis_service_test");
        }

        redisService.destroy();
        // Blank keys and digests are answered without touching the now destroyed pool.
        assertNull(redisService.get(" "));
        assertNull(redisService.evalSha(""));
        // A real key needs the destroyed pool and fails.
        assertThrows(RuntimeException.class, () -> redisService.get("redis_service_test"));
    }
}
