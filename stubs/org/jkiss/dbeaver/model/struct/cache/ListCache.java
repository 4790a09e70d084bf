/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.struct.cache;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.struct.DBSObject;

public class ListCache<OWNER extends DBSObject, OBJECT extends DBSObject> implements DBSObjectCache<OWNER, OBJECT> {
    private final List<OBJECT> objects;

    public ListCache(List<OBJECT> objects) {
        this.objects = new ArrayList<>(objects);
    }

    @Override
    public List<OBJECT> getCachedObjects() {
        return objects;
    }

    @Override
    public void cacheObject(OBJECT object) {
        objects.add(object);
    }

    @Override
    public void removeObject(OBJECT object) {
        objects.remove(object);
    }
}
