/*
 * Models one numbered Redis logical database as a catalog node that holds keys. The constructor
 * takes the name, derives a numeric id from a "db" prefix, and keeps a key count that is reported
 * as the statistics size. Keys are read lazily on first use and then kept. getKeyList builds a
 * filtered flat cache that getChildren, getChild and getKeyCache share, while getKeyTree holds a
 * separate unfiltered list.
 */
package com.renritor.db.redis.model;

import com.renritor.db.redis.RedisConstants;
import com.renritor.db.redis.RedisUtils;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPObjectStatistics;
import org.jkiss.dbeaver.model.DBPSaveableObject;
import org.jkiss.dbeaver.model.DBPSystemObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.impl.DBObjectNameCaseTransformer;
import org.jkiss.dbeaver.model.meta.Association;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.DBSObjectCache;
import org.jkiss.dbeaver.model.struct.cache.ListCache;
import org.jkiss.dbeaver.model.struct.rdb.DBSCatalog;

public class RedisDatabase
		implements DBSCatalog, DBPSaveableObject, DBPSystemObject, DBPObjectStatistics {

	private static final Log log = Log.getLog(RedisDatabase.class);

	private final RedisDataSource dataSource;
	private final String          dbName;
	private long                  keyNumber;
	private boolean               persisted;
	private ListCache<RedisDatabase, RedisKey> keyList;
	private List<RedisKey>                     keyTree;
	private int						id;

	public RedisDatabase(RedisDataSource dataSource, String dbName, long keyNumber)
	{
		this.dataSource = dataSource;
		this.dbName = dbName;
		this.keyNumber = keyNumber;
		// A name like "db3" gives id 3. When "db" is followed by an empty or non-numeric suffix,
		// the error is logged and id keeps its default 0; any name without the prefix also gets 0.
		if (this.dbName.startsWith("db")) {
			try {
				this.id = Integer.parseInt(dbName.substring(2));
			} catch (Exception e) {
				log.error("Can't extract DB id", e);
			}
		} else {
			this.id = 0;
		}
		this.persisted = true;
	}

	/**
	 * Returns null until getKeyList has built the cache.
	 */
	public DBSObjectCache<RedisDatabase, RedisKey> getKeyCache() {
		return keyList;
	}

	@NotNull
	@Override
	public RedisDataSource getDataSource() {
		return dataSource;
	}

	@Property(viewable = true, editable = true, valueTransformer = DBObjectNameCaseTransformer.class, order = 1)
	public String getName() {
		return dbName;
	}

	public int getId() { return id; }

	public String getDescription()
	{
		return null;
	}

	public DBSObject getParentObject() {
		return dataSource.getContainer();
	}

	public boolean isPersisted() {
		return persisted;
	}

	public void setPersisted(boolean persisted) {
		this.persisted = persisted;
	}

	@Override
	public List<RedisKey> getChildren(DBRProgressMonitor monitor) throws DBException
	{
		return getKeyList(monitor);
	}

	@Override
	public DBSObject getChild(DBRProgressMonitor monitor, String childName) throws DBException {
		// Looks up the name only among the filtered keys from getKeyList, so a key excluded by the
		// filters is not found here.
		return DBUtils.findObject(getKeyList(monitor), childName);
	}

	@Override
	public Class<RedisKey> getPrimaryChildType(DBRProgressMonitor monitor) throws DBException {
		return RedisKey.class;
	}

	@Override
	public void cacheStructure(DBRProgressMonitor monitor, int scope) throws DBException {

	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean isSystem() {
		return false;
	}

	@Override
	public boolean hasStatistics() {
		return true;
	}

	@Property(hidden = true, formatter = DecimalFormat.class)
	@Override
	public long getStatObjectSize() {
		// Returns the count given at construction; nothing in this class updates it.
		return keyNumber;
	}
	@Association
	public List<RedisKey> getKeyList(@NotNull DBRProgressMonitor monitor) throws DBCException
	{
		// Loads at most once; later calls return the cached list without reading the filter
		// property again.
		if (keyList == null) {
			// While nothing is cached, a canceled monitor or one that forces cache use gets null
			// instead of a server round trip.
			if (monitor.isCanceled() || monitor.isForceCacheUsage()) {
				return null;
			}
			// Filters come from the connection's provider property, and each SQL LIKE-style
			// pattern is converted to glob form before it is passed to RedisUtils.getKeys.
			String keyFilterString = getDataSource().getContainer().getConnectionConfiguration().getProviderProperty(RedisConstants.PROP_KEY_FILTERS);
			Set<String> keyFilters = RedisUtils.parseKeyFilterString(keyFilterString);
			keyFilters = keyFilters.stream().map(SQLUtils::makeGlobFromSqlLikePattern).collect(Collectors.toSet());
			keyList = new ListCache<>(RedisUtils.getKeys(monitor, this, null,keyFilters,false));
		}
		return keyList.getCachedObjects();
	}
	@Association
	public List<RedisKey> getKeyTree(@NotNull DBRProgressMonitor monitor) throws DBCException
	{
		// Kept apart from keyList: this list is fetched without filters and nothing in this class
		// clears it.
		if(keyTree == null) {
			keyTree = RedisUtils.getKeys(monitor, this,null, null, true);
		}
		return keyTree;
	}
}
