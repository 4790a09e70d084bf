/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * The host's record of one connection: its name and its connection settings.
 */
public class DBPDataSourceContainer implements DBSObject {
    private final String name;
    private final DBPConnectionConfiguration connectionConfiguration;
    private final DBPPreferenceStore preferenceStore = new DBPPreferenceStore() { };

    public DBPDataSourceContainer(String name, DBPConnectionConfiguration connectionConfiguration) {
        this.name = name;
        this.connectionConfiguration = connectionConfiguration;
    }

    public DBPConnectionConfiguration getConnectionConfiguration() {
        return connectionConfiguration;
    }

    /**
     * Same object as getConnectionConfiguration here; the host may give settings resolved for
     * connecting instead.
     */
    public DBPConnectionConfiguration getActualConnectionConfiguration() {
        return connectionConfiguration;
    }

    public DBPPreferenceStore getPreferenceStore() {
        return preferenceStore;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DBSObject getParentObject() {
        return null;
    }

    @Override
    public DBPDataSource getDataSource() {
        return null;
    }

    @Override
    public boolean isPersisted() {
        return true;
    }
}
