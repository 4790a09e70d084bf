package com.renritor.db.redis.model;

/**
 * A key that is being created: besides the key's name, type and TTL it carries the value typed
 * for it, which RedisKeyManager writes when the key is saved.
 */
public class RedisKeyWithValue extends RedisKey {

    private Object value;

    public RedisKeyWithValue(RedisDatabase db, RedisKey parentKey, String keyName, boolean isFolder, Object value) {
        super(db, parentKey, keyName, isFolder);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
