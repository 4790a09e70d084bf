/*
 * Subclasses the platform SSL handler unchanged, giving Redis its own handler type.
 */
package com.renritor.db.redis.model;

import org.jkiss.dbeaver.model.impl.net.SSLHandlerImpl;

public class RedisSSLHandlerImpl extends SSLHandlerImpl {
}
