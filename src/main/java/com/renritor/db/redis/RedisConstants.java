/*
 * Holds the fixed names, defaults and shared values of the Redis driver: the connection and
 * provider property keys, the limits and timeouts for reading keys, the entity type for keys, two
 * word lists, attribute names and a host mapper. Every member is a static final field.
 */
package com.renritor.db.redis;

import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.struct.DBSEntityType;

import redis.clients.jedis.HostAndPortMapper;

public class RedisConstants {
    public static final String HANDLER_SSL = "redis_ssl";
    // connection props

    @Deprecated
    public static final String PROP_USE_CLUSTER = "redis.use.cluster"; // deprecated

    public static final String PROP_DEPLOYMENT_TYPE = "redis.deployment.type";

    public static final String PROP_SET_CLIENT_NAME = "redis.set.client";
    public static final String PROP_SET_SENTINEL_MASTER = "redis.sentinel.master";
    public static final String PROP_SET_SENTINEL_NODE_PASSWORD = "redis.sentinel.master.password";

    public static final String PROP_KEY_DIVIDER = "@dbeaver-redis.key.divider";

    /**
     * Read by getKeys as the cap on how many key names one key listing processes, summed over all
     * patterns and cluster nodes.
     */
    public static final String PROP_KEY_READ_COUNT = "@dbeaver-redis.key.read.count";
    /**
     * Read by getKeys as the SCAN COUNT hint, used only when a MATCH pattern is set.
     */
    public static final String PROP_PATTERN_READ_COUNT = "@dbeaver-redis.pattern.read.count";
    public static final String PROP_KEY_FILTERS = "@dbeaver-redis.key.filters";

    public static final String PROP_CONNECT_TO = "@dbeaver-redis.timeout.connect";
    public static final String PROP_SOCKET_TO = "@dbeaver-redis.timeout.socket";

    public static final String PROP_SSL_ENABLE = "@dbeaver-redis.use.enable";
    public static final String PROP_SSL_SKIP_HOST_VALIDATION = "@dbeaver-redis.ssl.skipHostValidation";

    public static final DBSEntityType TYPE_KEY = new DBSEntityType(
            "key",
            "Key",
            DBIcon.TREE_DATA_TYPE,
            true);

    public static final String[] REDIS_KEYWORDS
            = new String[]{
            "ABSTRACT", "ARGUMENTS", "BREAK", "CASE", "CATCH", "CLASS", "CONST", "CONTINUE", "DEFAULT", "DO", "ELSE",
            "EVAL", "FALSE", "FINALLY", "FOR", "FUNCTION", "GOTO", "IF", "IN", "INSTANCEOF", "INTERFACE", "LET", "NATIVE",
            "NEW", "NULL", "PACKAGE", "PRIVATE", "PROTECTED", "PUBLIC", "RETURN", "STATIC", "SUPER", "SWITCH", "THIS",
            "THROW", "THROWS", "TRANSIENT", "TRUE", "TRY", "TYPEOF", "VAR", "VOLATILE", "WHILE"
    };

    public static final String[] REDIS_TYPES
            = new String[]{"BOOLEAN", "BYTE", "CHAR", "DOUBLE", "FLOAT", "INT", "LONG", "SHORT", "VOID"};

    /**
     * getKeys falls back to these two limits when its property is unset or holds a value of zero
     * or less.
     */
    public static final int DEF_MAX_KEYS_READ = 10000;
    public static final int DEF_MAX_PATTERN_READ = 100000;
    /**
     * Default separator between the segments of a key name, such as "user" and "42" in "user:42".
     */
    public static final String DEF_KEY_DEVIDER = ":";
    public static final int DEF_CONNECT_TO = 10000;
    /**
     * Default timeouts for connecting and for socket reads; no unit is stated here.
     */
    public static final int DEF_SOCKET_TO = 100000;

    public static final String SQL_LUA_BEGIN = "BEGIN"; //$NON-NLS-1$
    public static final String SQL_LUA_END = "END"; //$NON-NLS-1$

    public static final String ATTR_NAME = "name";
    public static final String ATTR_VALUE = "value";
    public static final String ATTR_OUTPUT = "output";

    public static final String ATTR_SCORE = "score";

    /**
     * Maps every host and port it is given to null.
     */
    public static final HostAndPortMapper NULL_HOST_AND_PORT_MAP = hostAndPort -> null;

    public static final String DRIVER_REDIS = "redis_jedis";
}
