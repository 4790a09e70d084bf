/*
 * Connects to a Redis standalone server, cluster or sentinel setup, and gives callers a pooled
 * client plus a second, direct connection. The constructor reads the connection settings and
 * builds TLS and client configuration. It then creates both clients, opens the main execution
 * context and builds the command dialect. Afterwards, initialize reads the database list from INFO
 * keyspace and may select a default database on that context. A reflection pass over the
 * deployment's client class fills the supported-command set and the name-to-methods map, and the
 * dialect's rule scanner drives parseCommand, which splits a command line into words. shutdown
 * closes both clients and also runs when construction fails.
 */
package com.renritor.db.redis.model;

import com.renritor.db.redis.RedisConstants;
import com.renritor.db.redis.RedisUtils;
import com.renritor.db.redis.exec.RedisExecutionContext;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDataSourceInfo;
import org.jkiss.dbeaver.model.DBPObjectStatisticsCollector;
import org.jkiss.dbeaver.model.DBPRefreshableObject;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriverConfigurationType;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBExecUtils;
import org.jkiss.dbeaver.model.impl.AbstractSimpleDataSource;
import org.jkiss.dbeaver.model.impl.net.SSLHandlerTrustStoreImpl;
import org.jkiss.dbeaver.model.meta.Association;
import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLSyntaxManager;
import org.jkiss.dbeaver.model.sql.parser.SQLRuleManager;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.text.parser.TPRuleBasedScanner;
import org.jkiss.dbeaver.model.text.parser.TPToken;
import org.jkiss.utils.ArrayUtils;
import org.jkiss.utils.CommonUtils;

import redis.clients.jedis.ConnectionPoolConfig;
import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.JedisSentineled;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.UnifiedJedis;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.jedis.providers.SentineledConnectionProvider;

public class RedisDataSource extends AbstractSimpleDataSource<RedisExecutionContext> implements DBPRefreshableObject, DBPObjectStatisticsCollector {

    private static final Log log = Log.getLog(RedisDataSource.class);

    /**
     * Passed to JedisCluster as its maximum number of attempts; used only for cluster deployments.
     */
    private static final int CLUSTER_MAX_ATTEMPTS = 5;
    /**
     * The pooled client for the chosen deployment type, exposed through getClient and
     * acquireCommands; null until the deployment switch in initializeConnection succeeds.
     */
    private UnifiedJedis jedisClient;
    private List<RedisDatabase> databases;
    private RedisDataSourceInfo info;
    private TPRuleBasedScanner commandRuleManager;
    /**
     * Maps a lower-cased client method name to every overload of it that survives the filters in
     * initClientMethods.
     */
    private Map<String, Method[]> commandMethods = new HashMap<>();
    /**
     * Holds upper-case command names; isCommand upper-cases its argument before the lookup so
     * matching is case-insensitive.
     */
    private final Set<String> supportedCommands = new HashSet<>();
    private RedisSQLDialect dialect;
    /**
     * A single direct connection kept apart from the pool; for sentinel deployments it points at
     * the sentinel node, not the master.
     */
    private Jedis jedis;
    /**
     * Set early in initializeConnection, because initClientMethods reads its client class and
     * readDatabases branches on it.
     */
    private RedisDeploymentType deployment;

    /**
     * Connects right away. Any failure, checked or unchecked, is rethrown as DBCException, after
     * whatever was opened before it is closed again.
     */
    public RedisDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container)
        throws DBCException {
        super(container);
        try {
            initializeConnection(monitor, container);
        } catch (Exception e) {
            // shutdown copes with partial setup: it closes only the clients that were already
            // assigned before the failure.
            shutdown(monitor);
            throw new DBCException("Error connection to Redis database", e);
        }
    }

    /**
     * Works in a fixed order: TLS setup, deployment type, shared client config, address
     * resolution, pooled client, direct connection, main execution context, and finally the
     * command dialect, which needs deployment to be set.
     */
    private void initializeConnection(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException {
        DBPConnectionConfiguration connectionInfo = container.getActualConnectionConfiguration();
        String hostName = connectionInfo.getHostName();
        String hostPort = connectionInfo.getHostPort();
        String url = null;
        // The URL is read only when the connection is configured by URL; otherwise the host and
        // port fields decide the address.
        if (connectionInfo.getConfigurationType() == DBPDriverConfigurationType.URL) {
            url = connectionInfo.getUrl();
        }
        // Both timeouts are in milliseconds and come from provider properties, with the defaults
        // used when a property is not set.
        int connectTimeout = CommonUtils.toInt(connectionInfo.getProviderProperty(RedisConstants.PROP_CONNECT_TO), RedisConstants.DEF_CONNECT_TO);
        int socketTimeout = CommonUtils.toInt(connectionInfo.getProviderProperty(RedisConstants.PROP_SOCKET_TO), RedisConstants.DEF_SOCKET_TO);

        String userName = connectionInfo.getUserName();
        // Empty credentials are turned into null, so the client config receives null and not an
        // empty user or password.
        if (CommonUtils.isEmpty(userName)) {
            userName = null;
        }
        String userPassword = connectionInfo.getUserPassword();
        if (CommonUtils.isEmpty(userPassword)) {
            userPassword = null;
        }

        boolean useSSL = false;
        SSLSocketFactory sslFactory = null;
        SSLParameters sslParameters = null;
        HostnameVerifier hostVerifier = null;
        // TLS is on only when the SSL handler exists and is enabled; useSSL then goes into both
        // the main config and the sentinel config.
        DBWHandlerConfiguration sslConfig = getContainer().getActualConnectionConfiguration().getHandler(RedisConstants.HANDLER_SSL);
        if (sslConfig != null && sslConfig.isEnabled()) {
            useSSL = true;
            boolean skipHostValidation = sslConfig.getBooleanProperty(RedisConstants.PROP_SSL_SKIP_HOST_VALIDATION);
            if (skipHostValidation) {
                // Applied only to the Redis client configuration
                hostVerifier = (s, sslSession) -> true;
            }

            // A custom socket factory is built only when a client certificate, CA certificate,
            // client key or key store is configured; otherwise only the ssl flag and any host
            // verifier are set.
            boolean usesCustomCertificates =
                CommonUtils.isNotEmpty(sslConfig.getSecureProperty("ssl.client.cert")) ||
                CommonUtils.isNotEmpty(sslConfig.getSecureProperty("ssl.ca.cert.value")) ||
                CommonUtils.isNotEmpty(sslConfig.getSecureProperty("ssl.client.key"));
            boolean usesCustomTrustStore = CommonUtils.isNotEmpty(sslConfig.getStringProperty("ssl.keystore"));
            if (usesCustomCertificates || usesCustomTrustStore) {
                try {
                    // The trust store is initialized before the factory is created from it; any
                    // failure here stops the connection as DBCException.
                    SSLHandlerTrustStoreImpl.initializeTrustStore(monitor, this, sslConfig);
                    sslFactory = SSLHandlerTrustStoreImpl.createTrustStoreSslSocketFactory(this, sslConfig);
                } catch (Exception e) {
                    throw new DBCException("Error initializing SSL trust store", e);
                }

                // Fresh SSLParameters are passed only together with the custom factory.
                sslParameters = new SSLParameters();
            }
        }

        // An explicit deployment-type property wins; without it, the boolean cluster property
        // picks CLUSTER or STANDALONE. An unknown name makes valueOf throw
        // IllegalArgumentException, which the constructor wraps as DBCException.
        String type = connectionInfo.getProviderProperty(RedisConstants.PROP_DEPLOYMENT_TYPE);
        if (CommonUtils.isEmpty(type)) {
            var useCluster = CommonUtils.toBoolean(connectionInfo.getProviderProperty(RedisConstants.PROP_USE_CLUSTER));
            if (useCluster) {
                deployment = RedisDeploymentType.CLUSTER;
            } else {
                deployment = RedisDeploymentType.STANDALONE;
            }
        } else {
            deployment = RedisDeploymentType.valueOf(type);
        }

        boolean useClientName = CommonUtils.toBoolean(connectionInfo.getProviderProperty(RedisConstants.PROP_SET_CLIENT_NAME));
        // When the option is on, the running product's id is sent as the client name; otherwise
        // null leaves the name unset.
        String clientName = useClientName ? Platform.getProduct().getId() : null;
        var configBuilder = DefaultJedisClientConfig.builder()
            .timeoutMillis(socketTimeout)
            .connectionTimeoutMillis(connectTimeout)
            .user(userName)
            .password(userPassword)
            .clientName(clientName)
            .ssl(useSSL);
        // The same TLS pieces are applied again to the sentinel builder below, so both configs
        // share them.
        addSSLParameters(sslFactory, sslParameters, hostVerifier, configBuilder);
        JedisClientConfig config = configBuilder.build();
        // A single pool configuration with default settings is shared by whichever pooled client
        // gets created.
        ConnectionPoolConfig poolConfig = new ConnectionPoolConfig();
        HostAndPort hostAndPort = null;
        URI serviceURI = null;
        if (CommonUtils.isEmpty(url)) {
            // Without a URL the host field and the numeric port are used as given.
            hostAndPort = new HostAndPort(hostName, CommonUtils.toInt(hostPort));
        } else {
            // Build URI, embedding username and password if the URL has none
            try {
                serviceURI = new URI(url);
                if (CommonUtils.isEmpty(serviceURI.getUserInfo()) && !CommonUtils.isEmpty(userName)) {
                    // Username/password not embedded in URL - add them
                    int divPos = url.indexOf("://");
                    // A URL without a scheme separator is kept as first parsed.
                    if (divPos != -1) {
                        String userInfo = userName + ":" + CommonUtils.notEmpty(userPassword);
                        String urlWithAuth = url.substring(0, divPos + 3) + userInfo + "@" + url.substring(divPos + 3);
                        serviceURI = new URI(urlWithAuth);
                    }
                }
            } catch (URISyntaxException e) {
                throw new DBCException("Invalid Redis URI: " + url);
            }
        }

        if (serviceURI != null) {
            // Cluster seed node or sentinel address from the URI, on the default Redis or sentinel
            // port if it names none
            int defaultPort = deployment == RedisDeploymentType.SENTINEL ? Protocol.DEFAULT_SENTINEL_PORT : Protocol.DEFAULT_PORT;
            // URI.getPort returns -1 when no port is written, which is what selects the default
            // here.
            hostAndPort = new HostAndPort(serviceURI.getHost(), serviceURI.getPort() == -1 ? defaultPort : serviceURI.getPort());
        }

        // Stays null unless the deployment is SENTINEL; after the switch it decides which address
        // and config the direct connection uses.
        JedisClientConfig sentinelConfig = null;
        try {
            // Only a JedisException thrown while building a client is wrapped here; other runtime
            // failures reach the constructor's catch, which shuts down and wraps them.
            jedisClient = switch (deployment) {
                // hostAndPort is the cluster seed node; with a URL it comes from the URI, and any
                // credentials reach the cluster through config.
                case CLUSTER -> new JedisCluster(hostAndPort, config, CLUSTER_MAX_ATTEMPTS, poolConfig);
                // Sentinel nodes get their own config with the connect timeout, TLS, the
                // redis.sentinel.master.password value and the user name. The master connections
                // use config, and the direct connection to the sentinel uses sentinelConfig.
                case SENTINEL -> {
                    var sentinelClientConfigBuilder = DefaultJedisClientConfig.builder()
                        .connectionTimeoutMillis(connectTimeout)
                        .ssl(useSSL);
                    addSSLParameters(sslFactory, sslParameters, hostVerifier, sentinelClientConfigBuilder);

                    // An empty sentinel node password or user name leaves that credential off the
                    // sentinel config.
                    String nodePassword = connectionInfo.getAuthProperty(RedisConstants.PROP_SET_SENTINEL_NODE_PASSWORD);
                    if (!CommonUtils.isEmpty(nodePassword)) {
                        sentinelClientConfigBuilder.password(nodePassword);
                    }
                    if (!CommonUtils.isEmpty(userName)) {
                        sentinelClientConfigBuilder.user(userName);
                    }
                    // Names the monitored master that the provider resolves through the single
                    // configured sentinel address.
                    String masterName = connectionInfo.getProviderProperty(RedisConstants.PROP_SET_SENTINEL_MASTER);

                    sentinelConfig = sentinelClientConfigBuilder.build();
                    var sentineledConnectionProvider = new SentineledConnectionProvider(
                        masterName,
                        config,
                        poolConfig,
                        Set.of(hostAndPort),
                        sentinelConfig);
                    yield new JedisSentineled(sentineledConnectionProvider);
                }
                // With a URL the pool gets only the URI, which may carry embedded credentials, and
                // the two timeouts; config is not passed to it.
                case STANDALONE -> CommonUtils.isEmpty(url) ?
                    new JedisPooled(poolConfig, hostAndPort, config) :
                    new JedisPooled(poolConfig, serviceURI, connectTimeout, socketTimeout);
            };
        } catch (JedisException e) {
            throw new DBCException("Error instantiating Redis client", e);
        }
        // A second, direct connection to the configured address, served through getJedis. For
        // sentinel that address is the sentinel's, so the sentinel nodes' config is used.
        if (sentinelConfig != null) {
            jedis = new Jedis(hostAndPort, sentinelConfig);
        } else if (CommonUtils.isEmpty(url)) {
            jedis = new Jedis(hostAndPort, config);
        } else {
            jedis = new Jedis(serviceURI, config);
        }

        // The main context starts with no default database, unlike isolated contexts;
        // tryOpenContext then connects it.
        executionContext = new RedisExecutionContext(this, "Main Redis Connection", null);

        DBExecUtils.tryOpenContext(
            executionContext,
            context -> ((RedisExecutionContext ) context).connect(monitor));

        // The dialect comes last because initClientMethods reads the deployment type set above.
        initSQLDialect();

    }

    /**
     * Copies only the TLS pieces that are not null into a builder; any left unset stay at the
     * builder's defaults.
     */
    private void addSSLParameters(SSLSocketFactory sslFactory, SSLParameters sslParameters, HostnameVerifier hostVerifier, DefaultJedisClientConfig.Builder configBuilder) {
        if (sslFactory != null) {
            configBuilder.sslSocketFactory(sslFactory);
        }
        if (sslParameters != null) {
            configBuilder.sslParameters(sslParameters);
        }
        if (hostVerifier != null) {
            configBuilder.hostnameVerifier(hostVerifier);
        }
    }

    /**
     * Fills the command tables before the dialect is created from this data source. A syntax
     * manager and a rule manager are then built from that dialect and the container's preferences,
     * and their rules feed the scanner used by parseCommand.
     */
    private void initSQLDialect() {
        initClientMethods();
        dialect = new RedisSQLDialect(this);
        SQLSyntaxManager commandSyntaxManager = new SQLSyntaxManager();
        // getSQLDialect returns the dialect assigned on the line above, so the two lines must stay
        // in this order.
        commandSyntaxManager.init(getSQLDialect(), getContainer().getPreferenceStore());

        SQLRuleManager ruleManager = new SQLRuleManager(commandSyntaxManager);
        ruleManager.loadRules(this, false);
        this.commandRuleManager = new TPRuleBasedScanner();
        commandRuleManager.setRules(ruleManager.getAllRules());
    }

    /**
     * Returns the live set, which is filled once while connecting.
     */
    public Set<String> getSupportedCommands() {
        return supportedCommands;
    }

    @Deprecated
    public Map<String, Method[]> getCommandMethods() {
        return commandMethods;
    }

    @Deprecated
    public Method[] getCommandMethods(String command) {
        return commandMethods.get(command);
    }

    /**
     * Adds every Jedis protocol command and a fixed list of extra names to supportedCommands, then
     * maps the methods of the deployment's client class by name. A method is skipped if it is not
     * public, is static, is deprecated, returns byte[], or takes an array parameter other than
     * String[].
     */
    private void initClientMethods() {
        Class<?> clientClass = deployment.getJedisImplementation();
        for (Protocol.Command pc : Protocol.Command.values()) {
            supportedCommands.add(pc.name());
        }
        // Add some virtual commands
        supportedCommands.addAll(
            List.of("JSON", "MGET", "TYPE", "STRAPPEND", "STRLEN", "ARRAPPEND", "ARRINDEX", "ARRINSERT", "ARRLEN", "ARRPOP", "ARRTRIM", "NUMINCRBY", "NUMMULTBY", "OBJKEYS", "OBJLEN"));

        // getMethods also returns inherited public methods, so methods from superclasses and
        // interfaces are mapped too.
        Method[] jedisMethods = clientClass.getMethods();
        for (Method method : jedisMethods) {
            if (!Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            if (method.isAnnotationPresent(Deprecated.class)) {
                continue;
            }
            if (method.getReturnType() == byte[].class) {
                continue;
            }
            boolean hasBadParams = false;
            for (Class<?> paramType : method.getParameterTypes()) {
                // Rejects, for example, byte[] or int[] parameters, while String[] parameters are
                // kept.
                if (paramType.isArray() && paramType.getComponentType() != String.class) {
                    hasBadParams = true;
                    break;
                }
            }
            if (hasBadParams) {
                continue;
            }
            // Overloads that share a name end up in one array; two hset overloads both land under
            // hset, and the second is appended through ArrayUtils.add.
            String commandName = method.getName().toLowerCase(Locale.ENGLISH);
            Method[] methods = commandMethods.get(commandName);
            if (methods == null) {
                methods = new Method[]{method};
            } else {
                methods = ArrayUtils.add(Method.class, methods, method);
            }
            commandMethods.put(commandName, methods);
        }

    }

    public boolean isCommand(String command) {
        // Matching ignores case, so get and GET both match; a null command throws
        // NullPointerException.
        return supportedCommands.contains(command.toUpperCase(Locale.ENGLISH));
    }

    public UnifiedJedis getClient() {
        return jedisClient;
    }

    public Jedis getJedis() {
        return jedis;
    }

    public RedisDeploymentType getDeploymentType() {
        return deployment;
    }

    /**
     * Returns the pooled client as the requested interface; a type it does not implement is
     * reported as IllegalArgumentException, not ClassCastException.
     */
    public <T> T acquireCommands(Class<T> cmdClass) {
        try {
            return cmdClass.cast(jedisClient);
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Can't cast Jedis to command interface " + cmdClass.getName());
        }
    }

    @Override
    public RedisSQLDialect getSQLDialect() {
        return dialect;
    }

    @Override
    public DBPDataSourceInfo getInfo() {
        return info;
    }

    @Override
    public Object getDataSourceFeature(String featureId) {
        // This data source reports no optional features.
        return null;
    }

    @Override
    public void initialize(DBRProgressMonitor monitor) throws DBException {
        this.info = new RedisDataSourceInfo(this);
        try {
            readDatabases();

            // Open initial database
            int defDatabase = CommonUtils.toInt(getContainer().getConnectionConfiguration().getDatabaseName());
            // A value of 0 or anything outside 1..15 leaves the main context's catalog as it was.
            if (defDatabase > 0 && defDatabase < 16) {
                RedisDatabase database = getDatabase(defDatabase);
                if (database == null) {
                    // If INFO keyspace did not list the database, an empty entry is added for it
                    // so it can still be selected.
                    database = addDatabase(defDatabase);
                }
                if (database != null) {
                    this.executionContext.setDefaultCatalog(monitor, database, null);
                }
            }
        } catch (Exception e) {
            throw new DBException("Error initializing Redis connection", e);
        }
    }

    /**
     * Reads databases list
     */
    private void readDatabases() {
        // Each call builds a fresh list, so a refresh drops entries made by addDatabase unless
        // INFO keyspace now reports them.
        this.databases = new ArrayList<>();

        // Cluster and sentinel deployments show one placeholder database named cluster with key
        // count -1, and the context's default database is set to 0.
        if (!RedisDeploymentType.STANDALONE.equals(deployment)) {
            // Only one database
            RedisDatabase clusterDatabase = new RedisDatabase(this, "cluster", -1);
            databases.add(clusterDatabase);

            this.executionContext.setDefaultDatabase(0);

        } else {
            // INFO keyspace goes through the pooled client; a raw byte[] reply is decoded with the
            // platform charset before parsing.
            Object keySpaceInfo = getClient().sendCommand(Protocol.Command.INFO, "keyspace");
            if (keySpaceInfo instanceof byte[]) {
                keySpaceInfo = new String((byte[]) keySpaceInfo);
            }

            if (databases.isEmpty()) {
                Map<String, Object> dbMap = RedisUtils.parseInfo((String) keySpaceInfo);

                for (Map.Entry<String, Object> db : dbMap.entrySet()) {
                    long keyNumber = -1;
                    // Each value is split on commas and its first keys= item gives the key count;
                    // for keys=5,expires=0 that count is 5, and without a keys= item it stays -1.
                    Optional<String> keysParam = Arrays.stream(CommonUtils.toString(db.getValue()).split(",")).filter(s -> s.startsWith("keys=")).findFirst();
                    if (keysParam.isPresent()) {
                        String keys = keysParam.get();
                        int divPos = keys.indexOf("=");
                        if (divPos != -1) {
                            keyNumber = CommonUtils.toLong(keys.substring(divPos + 1));
                        }
                    }
                    // The parsed key becomes the database name.
                    RedisDatabase database = new RedisDatabase(this, db.getKey(), keyNumber);
                    databases.add(database);
                }
            }
        }
    }

    @Override
    public RedisExecutionContext openIsolatedContext(@NotNull DBRProgressMonitor monitor, @NotNull String purpose, DBCExecutionContext initFrom) throws DBException {
        RedisExecutionContext context = new RedisExecutionContext(
            this,
            purpose,
            initFrom instanceof RedisExecutionContext ? ((RedisExecutionContext)initFrom).getDefaultDatabase() : this.executionContext.getDefaultDatabase());

        DBExecUtils.tryOpenContext(
            context,
            ctx -> ((RedisExecutionContext ) ctx).connect(monitor));

        return context;
    }

    @Override
    public void shutdown(DBRProgressMonitor monitor) {
        super.shutdown(monitor);
        synchronized (this) {
            if (jedisClient != null) {
                jedisClient.close();
            }
            if (jedis != null) {
                jedis.close();
            }
        }
    }

    @Association
    public List<RedisDatabase> getDatabases() {
        return databases;
    }

    /**
     * Linear scan by id; returns null when no database matches.
     */
    public RedisDatabase getDatabase(int dbNum) {
        for (RedisDatabase db : databases) {
            if (db.getId() == dbNum) {
                return db;
            }
        }
        return null;
    }

    /**
     * Appends the database, which INFO keyspace did not report and so holds no keys, and fires an
     * add event so listeners see the new child.
     */
    public RedisDatabase addDatabase(int dbNum) {
        // The name is db followed by the number, so 3 gives db3, and the key count starts at 0.
        RedisDatabase newDatabase = new RedisDatabase(this, "db" + dbNum, 0);
        this.databases.add(newDatabase);
        DBUtils.fireObjectAdd(newDatabase, Collections.emptyMap());
        return newDatabase;
    }

    @Override
    public Collection<? extends DBSObject> getChildren(DBRProgressMonitor monitor) {
        // Returns the same live list as getDatabases.
        return databases;
    }

    @Override
    public RedisDatabase getChild(DBRProgressMonitor monitor, String childName) {
        return DBUtils.findObject(databases, childName);
    }

    @Override
    public Class<? extends DBSObject> getPrimaryChildType(DBRProgressMonitor monitor) {
        return RedisDatabase.class;
    }

    /**
     * Databases are read in initialize and refreshObject, so nothing further is loaded here.
     */
    @Override
    public void cacheStructure(DBRProgressMonitor monitor, int scope) {

    }

    public String getKeyDivider() {
        // A non-empty custom key divider wins; otherwise the default divider constant is returned.
        String delimiter = getContainer().getConnectionConfiguration().getProviderProperty(RedisConstants.PROP_KEY_DIVIDER);
        if (!CommonUtils.isEmpty(delimiter)) {
            return delimiter;
        }
        return RedisConstants.DEF_KEY_DEVIDER;
    }

    @Override
    public DBSObject refreshObject(DBRProgressMonitor monitor) throws DBException {
        // Only the database list is reread; no context's default database is reset.
        readDatabases();
        return this;
    }

    @Override
    public boolean isStatisticsCollected() {
        return true;
    }

    @Override
    public void collectObjectStatistics(DBRProgressMonitor monitor, boolean totalSizeOnly, boolean forceRefresh) throws DBException {
        // Do nothing
    }

    /**
     * Splits a command line into words using the dialect rule scanner: adjacent non-whitespace
     * tokens join into one word, and whitespace or the end of input closes the word. For example,
     * "SET  k v" gives SET, k and v. It is synchronized because the one shared scanner keeps
     * position state between calls.
     */
    public synchronized String[] parseCommand(String query) {
        Document document = new Document(query);
        // setRange points the scanner at the whole new document before any token is read.
        commandRuleManager.setRange(document, 0, query.length());
        List<String> parts = new ArrayList<>();
        StringBuilder part = new StringBuilder();
        for (;;) {
            TPToken token = commandRuleManager.nextToken();
            if (token.isEOF() || token.isWhitespace()) {
                // Runs of whitespace add nothing, because part is empty after the first one.
                if (!part.isEmpty()) {
                    parts.add(part.toString());
                    part.setLength(0);
                }
                if (token.isEOF()) {
                    break;
                } else {
                    continue;
                }
            }
            try {
                String tokenText = document.get(
                    commandRuleManager.getTokenOffset(),
                    commandRuleManager.getTokenLength());
                part.append(tokenText);
            } catch (BadLocationException e) {
                log.debug(e);
            }
        }
        return parts.toArray(new String[0]);
    }
}
