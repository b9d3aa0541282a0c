/*
 * Runs SQL through a dynamic Excute proxy and checks results, batches, errors and the SQL log
 * file. The proxy's handler is a StatementInterceptor around a StatementProxy, which wraps a
 * DelegatingStatement over an H2 in-memory statement. Each test gets a fresh temporary
 * melnetix.home with an empty logs folder, and tearDown clears every system property the tests
 * set.
 */
package com.melnetix.web.dbcp.dbcp2.interceptor.com;

import com.melnetix.web.dbcp.dbcp2.DelegatingStatement;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.dbcp2.DelegatingConnection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StatementInterceptorTest {

    @TempDir
    Path home;

    private Connection connection;

    private Statement statement;

    @BeforeEach
    void setUp() throws Exception {
        Files.createDirectory(home.resolve("logs"));
        System.setProperty("melnetix.home", home.toString());
        // At this setting, the tests expect even a fast insert to be written to the log once
        // sql-log is true.
        System.setProperty("log-on-excute-time", "-1");
        connection = DriverManager.getConnection("jdbc:h2:mem:interceptor");
        statement = connection.createStatement();
        statement.execute("CREATE TABLE T (ID INT)");
    }

    @AfterEach
    void tearDown() throws Exception {
        // Closing the only connection drops the H2 in-memory database, so the next setUp can
        // create table T again.
        connection.close();
        System.clearProperty("melnetix.home");
        System.clearProperty("log-on-excute-time");
        System.clearProperty("sql-log");
    }

    private Excute proxy() {
        return (Excute) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Excute.class},
                new StatementInterceptor(new StatementProxy(new DelegatingStatement(new DelegatingConnection<>(connection), statement))));
    }

    private int rows() throws Exception {
        try (ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM T")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void slowSqlIsLogged() throws Exception {
        System.setProperty("sql-log", "true");
        assertEquals(1, proxy().executeUpdate("INSERT INTO T VALUES (1)"));
        assertEquals(1, rows());
        // The expected file is named after the local date and hour at the time of the insert.
        String fileName = "sql_" + new SimpleDateFormat("yyyy-MM-dd'T'HH", Locale.US).format(new Date()) + ".log";
        String log = Files.readString(home.resolve("logs").resolve(fileName));
        assertTrue(log.contains("INSERT INTO T VALUES (1)"), log);
    }

    @Test
    void nothingIsLoggedWithoutSqlLog() throws Exception {
        proxy().executeUpdate("INSERT INTO T VALUES (1)");
        // Without sql-log, the logs folder created in setUp must stay empty.
        assertEquals(0, new File(home.toFile(), "logs").list().length);
    }

    @Test
    void batchReachesTheStatement() throws Exception {
        Excute excute = proxy();
        excute.addBatch("INSERT INTO T VALUES (1)");
        excute.addBatch("INSERT INTO T VALUES (2)");
        // Both queued inserts must reach the real statement, giving two update counts and two
        // rows.
        assertEquals(2, excute.executeBatch().length);
        assertEquals(2, rows());
    }

    @Test
    void sqlErrorReachesTheCaller() {
        // The driver's SQLException must reach the caller as itself, not wrapped by the proxy
        // machinery.
        assertThrows(SQLException.class, () -> proxy().executeUpdate("INSERT INTO MISSING VALUES (1)"));
    }
}
