/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.struct.cache;

import java.util.List;

import org.jkiss.dbeaver.model.struct.DBSObject;

public interface DBSObjectCache<OWNER extends DBSObject, OBJECT extends DBSObject> {
    List<OBJECT> getCachedObjects();

    void cacheObject(OBJECT object);

    void removeObject(OBJECT object);
}
