/*
 * Describes one attribute (column) of a key for the platform's entity model, reporting its parent
 * key's data source and a data kind chosen by the attribute's name.
 */
package com.renritor.db.redis.model;

import com.renritor.db.redis.RedisConstants;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.impl.struct.AbstractAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;

public class RedisKeyAttribute extends AbstractAttribute implements DBSEntityAttribute {
    private final RedisKey key;

    public RedisKeyAttribute(RedisKey key, String name, int index) {
        // The type name is "String", and the index is passed on as the attribute's position.
        super(name, "String", 0, index, Integer.MAX_VALUE, 0, 0, true, false);
        this.key = key;
    }

    @Nullable
    @Override
    public String getDefaultValue() {
        return null;
    }

    @Override
    public RedisKey getParentObject() {
        return key;
    }

    @NotNull
    @Override
    public RedisDataSource getDataSource() {
        return key.getDataSource();
    }

    @Override
    public DBPDataKind getDataKind() {
        // Only the attribute whose name equals RedisConstants.ATTR_NAME is STRING. Every other
        // name, such as a score or field column, is reported as OBJECT.
        return name.equals(RedisConstants.ATTR_NAME) ? DBPDataKind.STRING : DBPDataKind.OBJECT;
    }
}
