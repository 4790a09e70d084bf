/*
 * Wraps a Redis string value as string content for an execution context, reporting text/json as
 * its content type.
 */
package com.renritor.db.redis.model;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.impl.data.StringContent;

public class RedisContentJSON extends StringContent {

    public RedisContentJSON(DBCExecutionContext context, String data) {
        super(context, data);
    }

    @Override
    public String getContentType() {
        return "text/json";
    }
}
