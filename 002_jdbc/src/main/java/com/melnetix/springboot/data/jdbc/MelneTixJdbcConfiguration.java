/*
 * Builds the application's pooled DataSource from the server.melnetix.datasource settings. A
 * primary DataSourceProperties bean supplies the driver, URL and credentials, which
 * createDataSource feeds into HulkDataSourceBuilder. customHulkConfig then copies pool,
 * validation, leak and slow-SQL settings from the hulk-prefixed properties onto the built data
 * source. The hulk properties, data source and JMX beans share one condition on
 * server.melnetix.datasource.type, so they are created together or not at all. Builder values are
 * applied first and hulk values second, which is why non-empty hulk connection settings take
 * effect.
 */
package com.melnetix.springboot.data.jdbc;

import com.melnetix.hulk.HulkDataSource;

import javax.sql.DataSource;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.core.annotation.Order;
import org.springframework.jmx.export.MBeanExporter;
import org.springframework.util.StringUtils;

public class MelneTixJdbcConfiguration {
	
	/**
	 * Binds to server.melnetix.datasource and is marked primary, so injection by type picks this
	 * bean over other DataSourceProperties beans.
	 */
	@Bean
    @ConfigurationProperties(value="server.melnetix.datasource")
    @Primary
    public DataSourceProperties dataSourceProperties() {
        return new DataSourceProperties();
    }

    /**
     * Bound from server.melnetix.datasource.hulk and guarded by the same type condition as
     * dataSource, which takes this bean as a parameter.
     */
    @Bean
    @ConfigurationProperties(prefix = "server.melnetix.datasource.hulk")
    @ConditionalOnProperty(name = "server.melnetix.datasource.type", havingValue = "com.melnetix.hulk.HulkDataSource")
    @Order(value = 1)
    public HulkDataSourceProperties hulkDataSourceProperties() {
        return new HulkDataSourceProperties();
    }

    /**
     * This data source and its JMX bean exist only when server.melnetix.datasource.type names
     * HulkDataSource.
     */
    @Bean
    @ConditionalOnProperty(name = "server.melnetix.datasource.type", havingValue = "com.melnetix.hulk.HulkDataSource")
    public HulkDataSource dataSource(
            DataSourceProperties properties,
            HulkDataSourceProperties hulkDataSourceProperties) {
        // The general properties set the connection first, and customHulkConfig may overwrite them
        // afterwards, so these two calls must stay in this order.
        HulkDataSource dataSource = createDataSource(properties, HulkDataSource.class);
        customHulkConfig(dataSource, hulkDataSourceProperties);
        return dataSource;
    }

    @Bean
    @ConditionalOnProperty(name = "server.melnetix.datasource.type", havingValue = "com.melnetix.hulk.HulkDataSource")
    public HulkDataSourceJmxConfiguration hulkDataSourceJmxConfiguration(
            HulkDataSource dataSource,
            ObjectProvider<MBeanExporter> mBeanExporter
    ) {
        // The MBeanExporter arrives through an ObjectProvider, so this bean can still be created
        // when no exporter bean is defined.
        return new HulkDataSourceJmxConfiguration(dataSource, mBeanExporter);
    }


    protected static <T> T createDataSource(DataSourceProperties properties,
                                            Class<? extends DataSource> type) {
        // The determine methods of DataSourceProperties fill gaps, for example deriving a driver
        // class from the URL when none is set; the built object is cast unchecked to the caller's
        // T.
        return (T) HulkDataSourceBuilder.create(properties.getClassLoader())
                .driverClassName(properties.determineDriverClassName())
                .url(properties.determineUrl())
                .username(properties.determineUsername())
                .password(properties.determinePassword())
                .build();
    }

    /**
     * Mutates an already built data source. Plain flags and timeouts are copied unconditionally,
     * while optional strings and sizes are applied only when present, so the data source keeps its
     * own values otherwise.
     */
    private void customHulkConfig(
            HulkDataSource dataSource,
            HulkDataSourceProperties properties) {
        dataSource.setCommitWhenClose(properties.isCommitWhenClose());
        dataSource.setPrintInitException(properties.isPrintInitException());
        dataSource.setIdle_Timeout(properties.isIdleTimeoutBoolean());
        dataSource.setLogLeak(properties.isLogLeak());
        dataSource.setRemoveAbandoned(properties.isRemoveAbandoned());
        dataSource.setTrackStatement(properties.isTrackStatement());
        dataSource.setCheckConnectionInterval(properties.getCheckConnectionInterval());
        // Blank validation file or class names are skipped, so any validator already set on the
        // data source stays in place.
        if(!StringUtils.isEmpty(properties.getValidationFileName())) {
        	dataSource.setValidationFileName(properties.getValidationFileName());
        }
        if(!StringUtils.isEmpty(properties.getValidationClassName())) {
        	dataSource.setValidatorClassName(properties.getValidationClassName());
        }
        dataSource.setTestOnInit(properties.isTestOnInit());
        dataSource.setTestOnBorrow(properties.isTestOnBorrow());
        dataSource.setTestOnReturn(properties.isTestOnReturn());
        dataSource.setTestWhileIdle(properties.isTestWhileIdle());
        dataSource.setTestOnConnect(properties.isTestOnConnect());
        dataSource.setMaxLifetime(properties.getMaxLifetime());
        dataSource.setIdleTimeout(properties.getIdleTimeout());
        dataSource.setConnectionTimeout(properties.getConnectionTimeout());
        dataSource.setValidationTimeout(properties.getValidationTimeout());
        dataSource.setValidationInterval(properties.getValidationInterval());
        // Zero is accepted as a minimum idle count; only negative values, such as -1, leave the
        // data source default.
        if(properties.getMinIdle() >= 0) {
        	dataSource.setMinimumIdle(properties.getMinIdle());
        }
        // Only positive sizes override the pool maximum; zero or negative values leave the data
        // source default in place.
        if(properties.getMaxPoolSize() > 0) {
        	dataSource.setMaximumPoolSize(properties.getMaxPoolSize());
        }
        // A missing abandon time is written back as 0 on the properties bean itself, so the
        // threshold below becomes 0. A value of 60 gives a threshold of 60000.
        if(StringUtils.isEmpty(properties.getRemoveAbandonedTime())) {
        	properties.setRemoveAbandonedTime(0L);
        }
        // seconds to milliseconds
        dataSource.setLeakDetectionThreshold(properties.getRemoveAbandonedTime() * 1000L);
        dataSource.setInitializationFailTimeout(properties.getInitializationFailTimeout());
        dataSource.setConnectionInitSql(properties.getConnectionInitSql());
        dataSource.setStatementQueryTimeout(properties.getStatementQueryTimeout());
        dataSource.setConnectionTestQuery(properties.getConnectionTestQuery());
        // The JNDI name is passed only when one is configured.
        if(!StringUtils.isEmpty(properties.getDataSourceJndiName())) {
        	dataSource.setDataSourceJNDI(properties.getDataSourceJndiName());
        }
        // Settings in the hulk properties override the values from the builder only when they are
        // non-empty, so blank entries keep the values from server.melnetix.datasource.
        if(!StringUtils.isEmpty(properties.getDriverClassName())) {
        	dataSource.setDriverClassName(properties.getDriverClassName());
        }
        if(!StringUtils.isEmpty(properties.getJdbcUrl())) {
        	dataSource.setJdbcUrl(properties.getJdbcUrl());
        }
        if(!StringUtils.isEmpty(properties.getPassword())) {
        	dataSource.setPassword(properties.getPassword());
        }
        if(!StringUtils.isEmpty(properties.getPoolName())) {
        	dataSource.setPoolName(properties.getPoolName());
        }
        if(!StringUtils.isEmpty(properties.getUsername())) {
        	dataSource.setUsername(properties.getUsername());
        }
        // These flags are copied as-is, with no presence check.
        dataSource.setAutoCommit(properties.isAutoCommit());
        dataSource.setLeakCheck(properties.isLeakCheck());
        dataSource.setRegisterMbeans(properties.isRegisterMbeans());
        // The slow-SQL switch is always copied. Its time limit is set only when the switch is on
        // and the limit is not negative: enabled with 500 sets 500, while disabled, or enabled
        // with -1, leaves the existing limit.
        dataSource.setSqlFileter(properties.isSlowSqlEnabled());
        if(properties.isSlowSqlEnabled() && properties.getSlowSqlFilterTime() >= 0L)
        dataSource.setSqlFileterTime(properties.getSlowSqlFilterTime());
    }

}
