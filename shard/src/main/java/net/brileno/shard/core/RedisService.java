package net.brileno.shard.core;

import redis.clients.jedis.Jedis;

/**
 * A very basic redis service layer to facilitate shard service operations.
 */
public interface RedisService {

    /**
     * Util method to get a value for the provided key from redis
     *
     * @param key Particular key whose value is needed
     * @return String Value for the given key getting from redis
     */
    public String get(String key);

    /**
     * Util method to perform EVALSHA redis operation
     *
     * @param sha1Digest SHA1Digest which represents the stored script in redis
     * @param params Parameters if any supplied to the stored script
     * @return String Output of the EVALSHA operation
     */
    public String evalSha(String sha1Digest, String...params);

    /**
     * Get an available connection resource from the pool configured
     *
     * @return Jedis Jedis Object
     */
    public Jedis getResource();

    /**
     * Releases the underlying connections. In RedisServiceImpl this destroys the pool, so no get,
     * evalSha or getResource call should follow.
     */
    public void destroy();

}
