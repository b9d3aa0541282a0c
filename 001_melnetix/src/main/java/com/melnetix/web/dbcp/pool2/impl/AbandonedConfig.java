package com.melnetix.web.dbcp.pool2.impl;

import java.io.PrintWriter;

import lombok.Data;

/**
 * 泄漏对象的处理配置
 */
@Data
public class AbandonedConfig {

    /** 是否销毁超时未归还的对象 */
    private Boolean removeAbandonedOnBorrow = false;

    /** 超时时间（秒） */
    private int removeAbandonedTimeout = 300;

    /** 输出泄漏对象借出时堆栈的地方 */
    private PrintWriter logWriter = new PrintWriter(System.out);
}
