/*
 * Holds the Jedis pool settings, keeping the JedisPoolConfig defaults except that JMX is switched
 * off. The constructor logs a snapshot of the settings through toString, which reads each getter
 * and joins the values into one bracketed line.
 */
package net.brileno.shard.core.pool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPoolConfig;

/**
 * This class is configurable object for jedis connection pool
 * This inherit from simple JedisPoolConfig
 * You can put your pool configs here.
 */
public class CakeJedisPoolConfig extends JedisPoolConfig{

    private static final Logger LOGGER = LoggerFactory.getLogger(CakeJedisPoolConfig.class);

    /**
     * Callers that need other limits change them with the inherited setters after construction,
     * and those changes are not logged here.
     */
    public CakeJedisPoolConfig(){
        // Runs before JMX is disabled, so the logged JMX Enabled entry shows the value held before
        // the next line runs, not false.
        LOGGER.info("Loading Default configs for Jedis Pool: {}", this.toString());
        this.setJmxEnabled(false);
    }

    /**
     * Print configs for user reviewing purpose
     */
    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        // Each entry is written as label = value followed by a comma with no space, and the last
        // entry closes the bracket instead of adding a comma. The values are read from the getters
        // each time, so the text reflects the settings at the moment of the call.
        builder.append( "CakeJedisPoolConfig = [")
                .append("Block When Exhausted = " + this.getBlockWhenExhausted() + "," )
                .append("Fairness = " + this.getFairness() + "," )
                .append("JMX Enabled = " + this.getJmxEnabled() + "," )
                .append("JMX Name Base = " + this.getJmxNameBase() + "," )
                .append("JMX Name Prefix = " + this.getJmxNamePrefix() + "," )
                .append("LIFO = " + this.getLifo() + "," )
                .append("Min Idle = " + this.getMinIdle() + "," )
                .append("Max Idle = " + this.getMaxIdle() + "," )
                .append("Max Total = " + this.getMaxTotal() + "," )
                .append("Max Wait (ms) = " + this.getMaxWaitMillis() + "," )
                .append("Evistion Policy Class Name = " + this.getEvictionPolicyClassName() + "," )
                .append("Min Evictable Time (ms) = " + this.getMinEvictableIdleTimeMillis() + "," )
                .append("Num Tests per eviction run = " + this.getNumTestsPerEvictionRun() + "," )
                .append("Soft min evictable Idle time (ms) = " + this.getSoftMinEvictableIdleTimeMillis() + "," )
                .append("Get time between eviction time (ms) = " + this.getTimeBetweenEvictionRunsMillis() + "," )
                .append("Test on Borrow = " + this.getTestOnBorrow() + "," )
                .append("Test of Create = " + this.getTestOnCreate() + "," )
                .append("Test on Return = " + this.getTestOnReturn() + "," )
                .append("Test while idle = " + this.getTestWhileIdle() + "]");

        return builder.toString();
    }

}
