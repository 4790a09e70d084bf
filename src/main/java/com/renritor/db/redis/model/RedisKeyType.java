/*
 * Lists key kinds. String, list, set, zset and hash are valid; folder and none are not.
 */
package com.renritor.db.redis.model;

public enum RedisKeyType {

    string(true), list(true), set(true), zset(true), hash(true), folder(false), none(false);
    private final boolean valid;

    RedisKeyType(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }
}
