/*
 * Base unique-key constraint bound to one key. It takes its data source from that key and always
 * reports the fixed name "PK" as persisted; subclasses add the attribute references.
 */
package com.renritor.db.redis.model;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraint;
import org.jkiss.dbeaver.model.struct.DBSEntityConstraintType;

public class RedisKeySimpleConstraint implements DBSEntityConstraint {

    private final RedisKey key;

    public RedisKeySimpleConstraint(RedisKey key) {
        this.key = key;
    }

    @Override
    public RedisKey getParentObject() {
        return key;
    }

    @Override
    public DBSEntityConstraintType getConstraintType() {
        // Every subclass inherits UNIQUE_KEY, so each key's constraint is treated as a unique key.
        return DBSEntityConstraintType.UNIQUE_KEY;
    }

    @Override
    public String getDescription() {
        return "Virtual key unique key";
    }

    @NotNull
    @Override
    public RedisDataSource getDataSource() {
        return key.getDataSource();
    }

    @Override
    public String getName() {
        return "PK";
    }

    @Override
    public boolean isPersisted() {
        // It reports true even though the constraint comes only from this code.
        return true;
    }
}
