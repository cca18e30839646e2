/*
 * Spring DAO base class that hands out JdbcTemplates, either for one fixed data source or for a
 * shard's pool found through AtomikosDataSourceFactory by merchant id or by shard id. A template
 * is reused while its data source is the same object and rebuilt when it changes. The sharded
 * template sits in one field shared by every caller of this instance. DaoSupport runs
 * checkDaoConfig after properties are set, which requires a factory or a plain data source.
 */
package net.brileno.shard.api.jdbc;

import com.atomikos.jdbc.AtomikosDataSourceBean;
import com.atomikos.jdbc.AtomikosSQLException;

import java.text.MessageFormat;

import javax.sql.DataSource;

import net.brileno.shard.core.common.ShardAPIException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.support.DaoSupport;
import org.springframework.jdbc.core.JdbcTemplate;

public class CakeDaoSupport extends DaoSupport {

    private static final Logger LOGGER = LoggerFactory.getLogger(CakeDaoSupport.class);

    private JdbcTemplate jdbcTemplate;
    /**
     * Template for the shard data source handed out last; replaced whenever a different pool is
     * requested.
     */
    private JdbcTemplate shardedJdbcTemplate;
    private AtomikosDataSourceFactory dataSourceFactory;

    public AtomikosDataSourceFactory getDataSourceFactory() {
        return dataSourceFactory;
    }

    public void setDataSourceFactory(final AtomikosDataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    // Returns the template it stored, since another thread may replace the shared field at once.
    private JdbcTemplate setShardedDataSource(final DataSource dataSource) {
        final JdbcTemplate template = setDataSource(shardedJdbcTemplate, dataSource);
        shardedJdbcTemplate = template;
        return template;
    }

    private JdbcTemplate setDataSource(JdbcTemplate jdbcTemplate, final DataSource dataSource) {
        // Compares by identity: asking twice for the same bean returns the same template, while a
        // different bean gets a new one.
        if (jdbcTemplate == null || dataSource != jdbcTemplate.getDataSource()) {
            jdbcTemplate = createJdbcTemplate(dataSource);
        }
        return jdbcTemplate;
    }

    /**
     * Every template this class builds comes from here, plain and sharded alike.
     */
    protected JdbcTemplate createJdbcTemplate(final DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    public DataSource getDataSource() {
        // Null until setDataSource has been called.
        return jdbcTemplate != null ? jdbcTemplate.getDataSource() : null;
    }

    public void setDataSource(final DataSource dataSource) {
        jdbcTemplate = setDataSource(jdbcTemplate, dataSource);
    }

    @Override
    protected void checkDaoConfig() {
        // A factory alone passes, though getJdbcTemplate() then returns null until a data source
        // is set.
        if (dataSourceFactory == null && jdbcTemplate == null) {
            final String msg = "'dataSource' or 'jdbcTemplate' or 'dataSourceFactory' is required";
            LOGGER.error(msg);
            throw new IllegalArgumentException(msg);
        }
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    /**
     * An AtomikosSQLException from building the pool is wrapped in a RuntimeException; the
     * unchecked ShardAPIException for a merchant without a shard passes through unwrapped.
     */
    public JdbcTemplate getJdbcTemplate(final String merchantId) {
        try {
            final AtomikosDataSourceBean dataSource = dataSourceFactory.getDataSource(merchantId);
            return setShardedDataSource(dataSource);
        } catch (final AtomikosSQLException ex) {
            final String msg = MessageFormat.format("An exception occurred while retrieving a data source for the merchant [{0}]", merchantId);
            LOGGER.error(msg);
            throw new RuntimeException(msg, ex);
        }
    }

    public JdbcTemplate getShardedJdbcTemplate(final String shardId) {
        try {
            // Never builds a pool: an unloaded shard gives null, and that null is passed on to
            // setShardedDataSource.
            final AtomikosDataSourceBean dataSource = dataSourceFactory.getDataSourceByShard(shardId);
            return setShardedDataSource(dataSource);
        } catch (final ShardAPIException | AtomikosSQLException ex) {
            final String msg = MessageFormat.format("An exception occurred while retrieving a data source for the shard [{0}]", shardId);
            LOGGER.error(msg);
            throw new RuntimeException(msg, ex);
        }
    }
}
