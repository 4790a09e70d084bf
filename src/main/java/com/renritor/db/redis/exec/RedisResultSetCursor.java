/*
 * Turns the members of one set, hash or sorted-set key into rows by scanning it piece by piece
 * with SSCAN, HSCAN or ZSCAN. nextRow pulls one server batch at a time through nextScan and steps
 * scanPosition through it. cursorId carries the server's cursor from one fetch to the next. The
 * getAttributeValue overloads read columns from the batch element at scanPosition, and
 * fillMetaData declares the columns those lookups accept: one value for a set, name and value for
 * a hash, score and value for a sorted set. Reading is forward only.
 */
package com.renritor.db.redis.exec;

import com.renritor.db.redis.RedisConstants;
import com.renritor.db.redis.RedisUtils;
import com.renritor.db.redis.model.RedisKeyType;

import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataKind;
import org.jkiss.dbeaver.model.exec.DBCAttributeMetaData;
import org.jkiss.dbeaver.model.exec.DBCException;

import redis.clients.jedis.commands.JedisCommands;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;
import redis.clients.jedis.resps.Tuple;

public class RedisResultSetCursor extends RedisBaseResultSet {

    private static final Log log = Log.getLog(RedisResultSetCursor.class);

    /**
     * Key being scanned and its type; the type picks both the scan command and how a batch element
     * is split into columns.
     */
    private String keyName;
    private RedisKeyType keyType;

    /**
     * Server cursor to pass to the next scan. It starts at the zero cursor and is replaced after
     * every fetch, so getting the zero cursor back marks the final batch.
     */
    private String cursorId = RedisUtils.ZERO_SCAN_CURSOR;
    /**
     * Current batch and the index of the current row inside it; -1 means no row of this batch has
     * been taken yet.
     */
    private ScanResult scanResult;
    private int scanPosition = -1;

    public RedisResultSetCursor(RedisBaseStatement statement, String keyName, RedisKeyType keyType)
    {
        super(statement);
        this.keyName = keyName;
        this.keyType = keyType;
    }

    @Override
    public Object getAttributeValue(int index) throws DBCException
    {
        // Valid only after nextRow has returned true; before that scanResult is null or
        // scanPosition is -1. Set batches hold the bare members, hash batches hold map entries and
        // sorted-set batches hold Tuple objects.
        Object row = scanResult.getResult().get(scanPosition);
        switch (keyType) {
            case set:
                if (index == 0) {
                    // Value
                    return row;
                }
                break;
            case hash:
                if (index == 0) {
                    // Name
                    return ((Map.Entry) row).getKey();
                } else if (index == 1) {
                    // value
                    return ((Map.Entry) row).getValue();
                }
                break;
            case zset:
                if (index == 0) {
                    // Score
                    return ((Tuple) row).getScore();
                } else if (index == 1) {
                    // value
                    return ((Tuple) row).getElement();
                }
                break;
        }
        // Reached for an index outside the columns of the key type, e.g. index 1 on a set or 2 on
        // a hash.
        throw new DBCException("Bad attribute index: " + index);
    }

    @Override
    public Object getAttributeValue(String name) throws DBCException
    {
        // Same lookup as the index form, matched by column name; a name not declared for the key
        // type, such as the score on a hash, falls through to the exception.
        Object row = scanResult.getResult().get(scanPosition);
        switch (keyType) {
            case set:
                if (RedisConstants.ATTR_VALUE.equals(name)) {
                    // Value
                    return row;
                }
                break;
            case hash:
                if (RedisConstants.ATTR_NAME.equals(name)) {
                    // Name
                    return ((Map.Entry) row).getKey();
                } else if (RedisConstants.ATTR_VALUE.equals(name)) {
                    // value
                    return ((Map.Entry) row).getValue();
                }
                break;
            case zset:
                if (RedisConstants.ATTR_SCORE.equals(name)) {
                    // Score
                    return ((Tuple) row).getScore();
                } else if (RedisConstants.ATTR_VALUE.equals(name)) {
                    // value
                    return ((Tuple) row).getElement();
                }
                break;
        }
        throw new DBCException("Bad attribute name: '" + name + "'");
    }

    @Override
    public boolean nextRow() throws DBCException
    {
        // A fetch happens when no batch is loaded or the loaded one is used up. Once the server's
        // cursor has come back to "0" after a batch, there is nothing more to fetch.
        if (scanResult == null || scanPosition + 1 >= scanResult.getResult().size()) {
            // Example: a first fetch returns three members and a non-zero cursor, so after the
            // third row the next call fetches again. If that batch has two members and the zero
            // cursor, both are returned, and the call after them ends here without another round
            // trip.
            if (scanResult != null && RedisUtils.ZERO_SCAN_CURSOR.equals(cursorId)) {
                return false;
            }
            // Fetch more results
            scanResult = null;
            scanPosition = -1;

            if (RedisUtils.ZERO_SCAN_CURSOR.equals(cursorId)) {
                // First scan
            }

            // The server may return an empty batch with a non-zero cursor, so empty batches are
            // skipped until one has members or the cursor reaches zero; stopping at an empty batch
            // would end the rows early.
            while (true) {
                // Query next portion of data
                nextScan();

                boolean endOfCursor = scanResult == null || RedisUtils.ZERO_SCAN_CURSOR.equals(scanResult.getCursor());
                if (!endOfCursor && scanResult.getResult().isEmpty()) {
                    // Empty portion of data. But we can continue searching.
                    continue;
                }
                break;
            }
        }
        if (scanResult == null) {
            // All data fetched
            return false;
        }

        scanPosition++;
        // Happens when the last batch is empty and came with the zero cursor, as for an empty or
        // missing key.
        if (scanPosition >= scanResult.getResult().size()) {
            // No more results
            return false;
        }
        // rowNumber counts rows across all batches, while scanPosition restarts at each batch.
        rowNumber++;
        return true;
    }

    private void nextScan() throws DBCException {
        try {
            // The scan commands are reached only through the JedisCommands interface, so a client
            // without it can't serve this cursor.
            if (!session.supportsCommands(JedisCommands.class)) {
                throw new DBCException("Cursors are not supported by server");
            }
            JedisCommands jedis = session.getCommands(JedisCommands.class);
            ScanParams scanParams = new ScanParams();
            // The statement limit becomes the COUNT hint, which sets the batch size the server
            // aims for, not a cap on the total rows.
            if (statement.getLimit() > 0) {
                scanParams.count((int)statement.getLimit());
            }
            switch (keyType) {
                case set:
                    scanResult = jedis.sscan(keyName, cursorId, scanParams);
                    break;
                case hash:
                    scanResult = jedis.hscan(keyName, cursorId, scanParams);
                    break;
                case zset:
                    scanResult = jedis.zscan(keyName, cursorId, scanParams);
                    break;
                default:
                    throw new DBCException("Unsupported key type: " + keyType);
            }
        } catch (Exception e) {
            // Any failure here, including the two checks above, reaches the caller as a
            // DBCException wrapping the original exception.
            throw new DBCException("Error scanning key '" + keyName + "' as " + keyType, e);
        }
        // Saved only after a successful scan, so a failed scan leaves the previous cursor in
        // place.
        cursorId = scanResult.getCursor();
    }

    @Override
    public boolean moveTo(int position) throws DBCException
    {
        // A scan cursor can't be rewound, so positioning is refused.
        throw new DBCException("Scrolling not supported");
    }

    @Override
    protected void fillMetaData(List<DBCAttributeMetaData> attributes) {
        // Column positions here match the indexes getAttributeValue accepts; any key type other
        // than set and zset gets the hash layout.
        if (keyType == RedisKeyType.set) {
            attributes.add(new OutputAttribute(RedisConstants.ATTR_VALUE, 0, 1, DBPDataKind.OBJECT));
        } else if (keyType == RedisKeyType.zset) {
            attributes.add(new OutputAttribute(RedisConstants.ATTR_SCORE, 0, 2, DBPDataKind.NUMERIC));
            attributes.add(new OutputAttribute(RedisConstants.ATTR_VALUE, 1, 1, DBPDataKind.OBJECT));
        } else {
            attributes.add(new OutputAttribute(RedisConstants.ATTR_NAME, 0, 1, DBPDataKind.STRING));
            attributes.add(new OutputAttribute(RedisConstants.ATTR_VALUE, 1, 1, DBPDataKind.OBJECT));
        }
    }

}
