/*
 * Proxy handler for a statement. Each call goes to the wrapped object, and calls that have
 * arguments are timed so that slow SQL can be appended to an hourly log file. invoke casts obj to
 * StatementProxy to read the underlying Statement, and the time is logged only when that Statement
 * is a DelegatingStatement. Logging also needs sql-log to be true and the elapsed time to exceed
 * log-on-excute-time milliseconds, which defaults to 1000; each interceptor reads both properties
 * once, when it is created.
 */
package com.melnetix.web.dbcp.dbcp2.interceptor.com;

import com.melnetix.commons.logger.logging.Log;
import com.melnetix.commons.logger.logging.LogFactory;
import com.melnetix.web.dbcp.dbcp2.DelegatingStatement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 拦截Statement .
 */
public class StatementInterceptor implements InvocationHandler {

    private final static Log log = LogFactory.getLog(DelegatingStatement.class);


    /**
     * Receives every forwarded call and must also be a StatementProxy, because invoke casts it to
     * one.
     */
    private Object obj;
    //sql-log.有值并且值为true才能开启sql日志记录
    private Boolean sqlLog = Boolean.getBoolean("sql-log");
    //记录时间(毫秒)
    private Integer excuteTime = Integer.parseInt(System.getProperty("log-on-excute-time", "1000"));


    public StatementInterceptor(Object obj) {
        this.obj = obj;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Calls with no arguments, such as executeBatch or cancel, are forwarded without logging.
        if(args == null) {
            return forward(method, args);
        }
        long timebegin = System.currentTimeMillis();
        // If the forwarded call throws, the exception leaves invoke before sqlLog runs, so a
        // failed statement is never logged.
        Object result = forward(method, args);
        StatementProxy statementProxy = (StatementProxy) obj;
        Statement statement = statementProxy.getStatement();
        if (statement instanceof DelegatingStatement) {
            sqlLog(args, System.currentTimeMillis() - timebegin);    //记录sql时间
        }
        return result;
    }

    /**
     * Calls the method on the wrapped object; an exception it throws reaches the caller as it is.
     */
    private Object forward(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(obj, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    public void sqlLog(Object[] args,long cost) {
        //获取当前时间
        String tsDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date(System.currentTimeMillis()));
        // The message holds every argument rather than only the SQL string; a single SQL argument
        // appears as "[select 1]".
        String sql = Arrays.toString(args);

        String mes =  tsDate + "  [SQL execute " + cost + " ms : " + sql +"]";

        //执行时间超过阈值才记录
        if(sqlLog&&cost > excuteTime) {
            SimpleDateFormat fileDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH", Locale.US);
            // One file per hour: every slow call in the same hour is appended to the same
            // sql_...THH.log file, in the logs folder under melnetix.home.
            String fileName = "sql_" + fileDateFormatter.format(new Date(System.currentTimeMillis())) + ".log";
            //在melnetix.home下的logs目录创建文件
            File file = new File(System.getProperty("melnetix.home") + File.separator + "logs" + File.separator + fileName);
            OutputStream out;
            try {
                out = new FileOutputStream(file, true);
                PrintWriter printWriter = new PrintWriter(out);
                printWriter.println(mes);
                printWriter.flush();
                printWriter.close();
            } catch (IOException e) {
                //catch file日志创建失败
                log.error(e.getMessage());
            }
        }
    }
}
