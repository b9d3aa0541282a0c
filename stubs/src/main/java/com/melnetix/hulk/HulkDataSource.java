/*
 * Pools connections through HikariDataSource, which it extends; each added setter only stores its
 * argument in a private field and changes nothing in HikariCP's pooling.
 */
package com.melnetix.hulk;

import com.zaxxer.hikari.HikariDataSource;

/**
 * Stand-in for the HulkDataSource connection pool, a separate product that can't be had here.
 * HikariCP does the pooling; the settings that HikariCP lacks are only kept.
 */
public class HulkDataSource extends HikariDataSource {

    private boolean commitWhenClose;
    private boolean printInitException;
    private boolean idle_Timeout;
    private boolean logLeak;
    private boolean removeAbandoned;
    private boolean trackStatement;
    private long checkConnectionInterval;
    private String validationFileName;
    private String validatorClassName;
    private boolean testOnInit;
    private boolean testOnBorrow;
    private boolean testOnReturn;
    private boolean testWhileIdle;
    private boolean testOnConnect;
    private long validationInterval;
    private int statementQueryTimeout;
    private boolean leakCheck;
    private boolean sqlFileter;
    private long sqlFileterTime;

    public void setCommitWhenClose(boolean commitWhenClose) {
        this.commitWhenClose = commitWhenClose;
    }

    public void setPrintInitException(boolean printInitException) {
        this.printInitException = printInitException;
    }

    public void setIdle_Timeout(boolean idle_Timeout) {
        this.idle_Timeout = idle_Timeout;
    }

    public void setLogLeak(boolean logLeak) {
        this.logLeak = logLeak;
    }

    public void setRemoveAbandoned(boolean removeAbandoned) {
        this.removeAbandoned = removeAbandoned;
    }

    public void setTrackStatement(boolean trackStatement) {
        this.trackStatement = trackStatement;
    }

    public void setCheckConnectionInterval(long checkConnectionInterval) {
        this.checkConnectionInterval = checkConnectionInterval;
    }

    public void setValidationFileName(String validationFileName) {
        this.validationFileName = validationFileName;
    }

    public void setValidatorClassName(String validatorClassName) {
        this.validatorClassName = validatorClassName;
    }

    public void setTestOnInit(boolean testOnInit) {
        this.testOnInit = testOnInit;
    }

    public void setTestOnBorrow(boolean testOnBorrow) {
        this.testOnBorrow = testOnBorrow;
    }

    public void setTestOnReturn(boolean testOnReturn) {
        this.testOnReturn = testOnReturn;
    }

    public void setTestWhileIdle(boolean testWhileIdle) {
        this.testWhileIdle = testWhileIdle;
    }

    public void setTestOnConnect(boolean testOnConnect) {
        this.testOnConnect = testOnConnect;
    }

    public void setValidationInterval(long validationInterval) {
        this.validationInterval = validationInterval;
    }

    public void setStatementQueryTimeout(int statementQueryTimeout) {
        this.statementQueryTimeout = statementQueryTimeout;
    }

    public void setLeakCheck(boolean leakCheck) {
        this.leakCheck = leakCheck;
    }

    public void setSqlFileter(boolean sqlFileter) {
        this.sqlFileter = sqlFileter;
    }

    public void setSqlFileterTime(long sqlFileterTime) {
        this.sqlFileterTime = sqlFileterTime;
    }
}
