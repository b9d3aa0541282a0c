/*
 * Lombok getters and setters for the pool settings; the binding test sets pool-name, max-pool-size
 * and remove-abandoned-time through kebab-case keys. Unset fields keep the defaults below.
 * removeAbandonedTime is a Long, so an unset value stays null, which is distinct from 0. The test
 * expects 5 there to become a leak detection threshold of 5000.
 */
package com.melnetix.springboot.data.jdbc;

import lombok.Data;

/**
 * server.melnetix.datasource.hulk 下的连接池设置
 */
@Data
public class HulkDataSourceProperties {

	private boolean commitWhenClose;
	private boolean printInitException;
	private boolean idleTimeoutBoolean;
	private boolean logLeak;
	private boolean removeAbandoned;
	private boolean trackStatement;
	private long checkConnectionInterval;
	private String validationFileName;
	private String validationClassName;
	private boolean testOnInit;
	private boolean testOnBorrow;
	private boolean testOnReturn;
	private boolean testWhileIdle;
	private boolean testOnConnect;
	private long maxLifetime = 1800000L;
	private long idleTimeout = 600000L;
	private long connectionTimeout = 30000L;
	private long validationTimeout = 5000L;
	private long validationInterval;
	private int minIdle = -1;
	private int maxPoolSize = -1;
	/** 秒 */
	private Long removeAbandonedTime;
	private long initializationFailTimeout = 1L;
	private String connectionInitSql;
	private int statementQueryTimeout;
	private String connectionTestQuery;
	private String dataSourceJndiName;
	private String driverClassName;
	private String jdbcUrl;
	private String password;
	private String poolName;
	private String username;
	private boolean autoCommit = true;
	private boolean leakCheck;
	private boolean registerMbeans;
	private boolean slowSqlEnabled;
	private long slowSqlFilterTime;
}
