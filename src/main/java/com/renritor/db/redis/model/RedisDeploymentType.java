/*
 * Lists the Redis deployment modes, tying each to the Jedis client class that serves it and to a
 * display label.
 */
package com.renritor.db.redis.model;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisSentineled;

/**
 * redis deployment type
 */
public enum RedisDeploymentType {

    STANDALONE(Jedis.class,"Standalone"),

    CLUSTER(JedisCluster.class, "Cluster"),

    SENTINEL(JedisSentineled.class, "Sentinel");

    /**
     * Holds a Class object only; nothing here instantiates it.
     */
    private final Class<?> jedisImplementation;
    /**
     * Human-readable label returned by getDescription.
     */
    private final String description;

    private RedisDeploymentType(Class<?> implementation, String description) {
        this.jedisImplementation = implementation;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public Class<?> getJedisImplementation() {
        return jedisImplementation;
    }
}
