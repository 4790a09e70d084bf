/*
 * Unique-key constraint spanning a key's first two attributes, used where a row is identified by a
 * pair of columns.
 */
package com.renritor.db.redis.model;

import java.util.Arrays;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.model.data.DBDAttributeReferrer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSEntityAttributeRef;
import org.jkiss.dbeaver.model.struct.DBSEntityReferrer;

public class RedisKeyScoredConstraint extends RedisKeySimpleConstraint implements DBSEntityReferrer {
    public RedisKeyScoredConstraint(RedisKey key) {
        super(key);
    }

    @NotNull
    @Override
    public List<? extends DBSEntityAttributeRef> getAttributeReferences(@Nullable DBRProgressMonitor monitor) {
        // The parent must return at least two attributes for the given monitor. Any attributes
        // beyond the second are ignored.
        List<RedisKeyAttribute> attributes = getParentObject().getAttributes(monitor);
        // Each attribute is wrapped in a DBDAttributeReferrer, so the two references keep their
        // order.
        return Arrays.asList(
            new DBDAttributeReferrer(attributes.get(0)),
            new DBDAttributeReferrer(attributes.get(1))
        );
    }
}
