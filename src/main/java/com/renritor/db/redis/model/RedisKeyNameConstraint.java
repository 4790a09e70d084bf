/*
 * Unique-key constraint on a key whose single referenced attribute is the key's first attribute.
 * The constraint is its own only attribute reference.
 */
package com.renritor.db.redis.model;

import java.util.Collections;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntityAttribute;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;

public class RedisKeyNameConstraint extends RedisKeySimpleConstraint implements DBSEntityReferrer, DBSEntityAttributeRef {

    public RedisKeyNameConstraint(RedisKey key) {
        super(key);
    }

    @NotNull
    @Override
    public List<? extends DBSEntityAttributeRef> getAttributeReferences(@Nullable DBRProgressMonitor monitor) throws DBException {
        // Returning itself works because this class also implements DBSEntityAttributeRef, so
        // getAttribute supplies the referenced column.
        return Collections.singletonList(this);
    }

    @Override
    public DBSEntityAttribute getAttribute() {
        // No monitor is available here, so a VoidProgressMonitor is used. The parent key must
        // expose at least one attribute, or get(0) throws.
        return getParentObject().getAttributes(new VoidProgressMonitor()).get(0);
    }
}
