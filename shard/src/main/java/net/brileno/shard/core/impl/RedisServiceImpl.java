/*
 * Wraps a Jedis connection pool built from RedisCredentials. get and evalSha each borrow a
 * connection in try-with-resources, so it returns to the pool after the single command even if
 * that command throws. getResource hands out a connection that the caller must close. A blank key
 * or digest returns null without contacting Redis, and destroy shuts the pool down.
 */
package net.brileno.shard.core.impl;

import javax.annotation.PreDestroy;

import net.brileno.shard.core.RedisService;
import net.brileno.shard.core.common.RedisCredentials;
import net.brileno.shard.core.pool.CakeJedisPoolConfig;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class RedisServiceImpl implements RedisService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedisServiceImpl.class);

    private JedisPool jedisPool;

    public RedisServiceImpl(final RedisCredentials redisCredentials) {
        // Uses a default CakeJedisPoolConfig when the caller gives none.
        this(redisCredentials, new CakeJedisPoolConfig());
    }

    public RedisServiceImpl(final RedisCredentials redisCredentials, final CakeJedisPoolConfig poolConfig) {
        LOGGER.info("Initializing the redis service");
        jedisPool = new JedisPool(poolConfig, redisCredentials.getHost(), redisCredentials.getPort(), redisCredentials.getTimeout(), redisCredentials.getPassword());
    }

    @Override
    public String get(final String key) {

        LOGGER.info("Redis GET on Key [{}]", key);

        if (StringUtils.isBlank(key)) {
            return null;
        }

        // Jedis errors such as a connection failure reach the caller unchecked; only the
        // connection is released here.
        try (Jedis jedis = jedisPool.getResource()) {
            final String value = jedis.get(key);
            LOGGER.info("Redis GET on Key [{}] Response [{}]", key, value);
            return value;
        }
    }

    @Override
    public String evalSha(final String sha1Digest, final String... params) {

        LOGGER.info("Redis EVALSHA on SHA1 Digest [{}], with params {}", sha1Digest, params);

        if (StringUtils.isBlank(sha1Digest)) {
            return null;
        }

        try (Jedis jedis = jedisPool.getResource()) {
            // numKeys is 0, so every param reaches the script as ARGV rather than KEYS. The cast
            // below expects a string reply; a reply of another type would make it throw
            // ClassCastException.
            final Object output = jedis.evalsha(sha1Digest, 0, params);
            LOGGER.info("Redis EVALSHA on SHA1 Digest [{}], with params {} Response [{}]", sha1Digest, params, output);
            return (String) output;
        }
    }

    @Override
    public Jedis getResource() {
        return jedisPool.getResource();
    }

    @Override
    @PreDestroy
    public void destroy() {
        // Errors while closing the pool are logged, not rethrown, so container shutdown through
        // @PreDestroy is not interrupted.
        try {
            jedisPool.destroy();
        } catch (RuntimeException ex) {
            LOGGER.error("An exception occurred while destroying the jedis pool", ex);
        }
    }

}
