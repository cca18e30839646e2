/*
 * Builds and caches one Atomikos XA connection pool per shard, keyed by shard id in a static map
 * that every instance of this factory shares. getDataSource resolves a merchant to its shard
 * through ShardService and returns the cached bean, building it on first use; init() instead
 * builds beans for every cached shard up front. Each bean is built from the pool settings held in
 * this object at that moment, plus a per-shard copy of the XA properties whose url is filled in
 * from the shard's master server. close() shuts every cached bean and empties the map, after which
 * beans are rebuilt on demand.
 */
package net.brileno.shard.api.jdbc;

import com.atomikos.datasource.pool.ConnectionPoolProperties;
import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.atomikos.jdbc.AtomikosSQLException;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import net.brileno.shard.bean.ServerInfo;
import net.brileno.shard.bean.Shard;
import net.brileno.shard.bean.Shards;
import net.brileno.shard.core.ShardService;
import net.brileno.shard.core.common.ShardAPIException;
import net.brileno.shard.core.common.ShardErrors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtomikosDataSourceFactory implements ConnectionPoolProperties {

    private static final Logger LOGGER = LoggerFactory.getLogger(AtomikosDataSourceFactory.class);

    private static final String DB_URL = "url";
    private static final String MASTER = "master";
    private static final String DEFAULT_DATA_SOURCE_PREFIX = "Acme";
    private static final int DEFAULT_POOL_SIZE = 1;
    private static final int DEFAULT_ISOLATION_LEVEL_UNSET = -1;
    private static final int DEFAULT_MAX_IDLE_TIME = 60;
    private static final int DEFAULT_MAINTENANCE_INTERVAL = 60;
    private static final int DEFAULT_BORROW_CONNECTION_TIMEOUT = 30;

    /**
     * Static, so it is shared across all factory instances and outlives any one of them; a bean is
     * stored here only after its init() has succeeded.
     */
    private static final Map<String, AtomikosDataSourceBean> DATA_SOURCES = new ConcurrentHashMap<>();

    private ShardService shardService;
    private String xaDataSourceClassName;
    /**
     * Must be set before any bean is built, since initializeDBInfo copies it with putAll.
     */
    private Properties xaProperties = null;

    private int minPoolSize = DEFAULT_POOL_SIZE;
    private int maxPoolSize = DEFAULT_POOL_SIZE;
    private int borrowConnectionTimeout = DEFAULT_BORROW_CONNECTION_TIMEOUT;
    private int reapTimeout = 0;
    private int maxIdleTime = DEFAULT_MAX_IDLE_TIME;
    private String testQuery;
    private int maintenanceInterval = DEFAULT_MAINTENANCE_INTERVAL;
    private String resourceName;

    /**
     * Passed unchanged to each bean; -1 is the value used when nothing is configured.
     */
    private int defaultIsolationLevel = DEFAULT_ISOLATION_LEVEL_UNSET;

    public AtomikosDataSourceFactory(final ShardService shardService) {
        LOGGER.info("Initializing Atomikos Data Source Factory");
        this.shardService = shardService;
    }

    /**
     * The first containsKey check takes no lock, so the common path of an already loaded shard
     * costs one map lookup; only a miss enters the synchronized block. A merchant with no shard
     * raises ShardAPIException rather than returning null.
     */
    public AtomikosDataSourceBean getDataSource(final String merchantId) throws AtomikosSQLException {
        final Shard shard = shardService.getMerchantShard(merchantId);
        if (shard == null) {
            final String msg = MessageFormat.format("No shard info found for the Key [{0}]", merchantId);
            LOGGER.error(msg);
            throw new ShardAPIException(ShardErrors.NO_SHARD_INFO_FOUND_FOR_MERCHANT, msg, merchantId);
        } else {
            LOGGER.debug("Finding Atomikos Data Source for Shard ID [{}]", shard.getShardId());
            if (DATA_SOURCES.containsKey(shard.getShardId())) {
                LOGGER.debug("Atomikos Data Source FOUND for Shard ID [{}]", shard.getShardId());
                return DATA_SOURCES.get(shard.getShardId());
            } else {
                // Re-checked under the shared map's lock so two callers, on any instance, don't
                // both build a bean for the same shard.
                synchronized (DATA_SOURCES) {
                    if (!DATA_SOURCES.containsKey(shard.getShardId())) {
                        LOGGER.warn("No Atomikos Data Source found for the Shard ID [{}]. Creating a new one", shard.getShardId());
                        // If the bean's init() throws AtomikosSQLException, nothing is stored and
                        // the exception reaches the caller, so the next call for that shard tries
                        // again.
                        init(shard);
                    }
                }
                return DATA_SOURCES.get(shard.getShardId());
            }
        }
    }

    /**
     * Only reads the cache: a shard that has not been loaded gives null, and no bean is built
     * here.
     */
    public AtomikosDataSourceBean getDataSourceByShard(final String shardId) throws AtomikosSQLException {
        return DATA_SOURCES.get(shardId);
    }

    /**
     * Live view of the shared map's keys, so it reflects beans added later and is emptied by
     * close().
     */
    public Set<String> getLoadedShardIdSet() {
        return DATA_SOURCES.keySet();
    }

    /**
     * Only RuntimeException is caught and logged, so a failing shard stops the loop, leaves the
     * beans built before it cached, and the method still returns normally; an AtomikosSQLException
     * propagates.
     */
    public void init() throws AtomikosSQLException {
        LOGGER.info("Initializing atomikos data source factory with data source beans and shard");
        try {
            final Shards allShards = shardService.getAllCachedShards();
            for (final Shard shard : allShards.getShards()) {
                init(shard);
            }
            LOGGER.info("Completed the atomikos data source factory initialization");
        } catch (final RuntimeException e) {
            LOGGER.error("Atomikos Data Source Factory Initialization failed", e);
        }
    }

    /**
     * Does not check the cache first: put replaces any bean already stored under the shard id, and
     * the replaced bean is not closed here.
     */
    public void init(final Shard shard) throws AtomikosSQLException {
        LOGGER.info("Initializing Atomikos Data Source Bean for Shard [{}]", shard);
        final AtomikosDataSourceBean sourceBean = new AtomikosDataSourceBean();
        sourceBean.setXaDataSourceClassName(getXaDataSourceClassName());
        sourceBean.setXaProperties(initializeDBInfo(getXaProperties(), shard));
        sourceBean.setMinPoolSize(getMinPoolSize());
        sourceBean.setMaxPoolSize(getMaxPoolSize());
        sourceBean.setBorrowConnectionTimeout(getBorrowConnectionTimeout());
        sourceBean.setMaxIdleTime(getMaxIdleTime());
        sourceBean.setTestQuery(getTestQuery());
        sourceBean.setMaintenanceInterval(getMaintenanceInterval());
        // Shard ids are appended so each pool gets its own resource name, e.g. resource name
        // "Orders" and shard id "S1" give "Orders_S1"; with a blank name the default prefix is
        // used instead.
        sourceBean.setUniqueResourceName(MessageFormat.format("{0}_{1}", getUniqueResourceName(), shard.getShardId()));
        sourceBean.setReapTimeout(getReapTimeout());
        sourceBean.setDefaultIsolationLevel(getDefaultIsolationLevel());
        // Initialized before it is stored, so other threads reading the map never see an
        // uninitialized bean.
        sourceBean.init();
        DATA_SOURCES.put(shard.getShardId(), sourceBean);
    }

    // The configured url is a pattern filled with the master server's domain and port.
    private Properties initializeDBInfo(final Properties xaProperties, final Shard shard) {
        // Works on a copy so the configured properties keep the unfilled pattern for the next
        // shard.
        final Properties actualXAProperties = new Properties();
        actualXAProperties.putAll(xaProperties);
        final String dbUrl = actualXAProperties.getProperty(DB_URL);
        if (StringUtils.isNotBlank(dbUrl )) {
            final ServerInfo server = shard.getServer(MASTER);
            if (server != null) {
                // {0} takes the domain and {1} the port. A blank url or a shard without a master
                // server leaves the url as configured.
                actualXAProperties.setProperty(DB_URL, MessageFormat.format(dbUrl, server.getDomain(), server.getPort()));
            }
        }
        return actualXAProperties;
    }
    @PreDestroy
    public void close() {
        LOGGER.info("Destroying atomikos data source factory gracefully");
        for (final AtomikosDataSourceBean sourceBean : DATA_SOURCES.values()) {
            try {
                sourceBean.close();
            } catch (final RuntimeException ex) {
                LOGGER.error(MessageFormat.format("An exception occurred while closing the data source [{0}]", sourceBean.getUniqueResourceName()), ex);
            }
        }
        try {
            DATA_SOURCES.clear();
        } catch (final RuntimeException ex) {
            LOGGER.error("An exception occurred while refreshing the data source map", ex);
        }
    }

    @Override
    public String getUniqueResourceName() {
        // A null or blank name falls back to the default prefix.
        return StringUtils.isNotBlank(resourceName) ? resourceName : DEFAULT_DATA_SOURCE_PREFIX;
    }

    public void setUniqueResourceName(final String resourceName) {
        this.resourceName = resourceName;
    }

    @Override
    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(final int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    @Override
    public int getMinPoolSize() {
        return minPoolSize;
    }

    public void setMinPoolSize(final int minPoolSize) {
        this.minPoolSize = minPoolSize;
    }

    @Override
    public int getBorrowConnectionTimeout() {
        return borrowConnectionTimeout;
    }

    public void setBorrowConnectionTimeout(final int borrowConnectionTimeout) {
        this.borrowConnectionTimeout = borrowConnectionTimeout;
    }

    @Override
    public int getReapTimeout() {
        return reapTimeout;
    }

    public void setReapTimeout(final int reapTimeout) {
        this.reapTimeout = reapTimeout;
    }

    @Override
    public int getMaxIdleTime() {
        return maxIdleTime;
    }

    public void setMaxIdleTime(final int maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    @Override
    public int getMaintenanceInterval() {
        return maintenanceInterval;
    }

    public void setMaintenanceInterval(final int maintenanceInterval) {
        this.maintenanceInterval = maintenanceInterval;
    }

    @Override
    public String getTestQuery() {
        return testQuery;
    }

    public void setTestQuery(final String testQuery) {
        this.testQuery = testQuery;
    }

    @Override
    public boolean getLocalTransactionMode() {
        // Fixed at true and reported only through ConnectionPoolProperties; init(Shard) does not
        // copy it onto the beans.
        return true;
    }

    @Override
    public int getDefaultIsolationLevel() {
        return defaultIsolationLevel;
    }

    public void setDefaultIsolationLevel(final int defaultIsolationLevel) {
        this.defaultIsolationLevel = defaultIsolationLevel;
    }

    public String getXaDataSourceClassName() {
        return xaDataSourceClassName;
    }

    public void setXaDataSourceClassName(final String xaDataSourceClassName) {
        this.xaDataSourceClassName = xaDataSourceClassName;
    }

    public Properties getXaProperties() {
        return xaProperties;
    }

    public void setXaProperties(final Properties xaProperties) {
        this.xaProperties = xaProperties;
    }
}
