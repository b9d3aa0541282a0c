/*
 * Thin subclass of the commons-dbcp2 DelegatingStatement that adds no behaviour; it only passes
 * the owning connection and the wrapped statement to the parent constructor.
 */
package com.melnetix.web.dbcp.dbcp2;

import java.sql.Statement;

import org.apache.commons.dbcp2.DelegatingConnection;

/**
 * 容器的 Statement 包装，委托由 commons-dbcp2 完成
 */
public class DelegatingStatement extends org.apache.commons.dbcp2.DelegatingStatement {

    public DelegatingStatement(DelegatingConnection<?> connection, Statement statement) {
        super(connection, statement);
    }
}
