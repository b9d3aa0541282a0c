package com.valdanix.artemis.constant;

/**
 *  Http Header名称定义
 */
public class CaHttpHeader {

    //签名的Header Key
    public static final String X_CA_SIGNATURE = "x-ca-signature";
    //对哪些Http Header做了签名
    public static final String X_CA_SIGNATURE_HEADERS = "x-ca-signature-headers";
    //当前时间戳
    public static final String X_CA_TIMESTAMP = "x-ca-timestamp";
    //随机数
    public static final String X_CA_NONCE = "x-ca-nonce";
    //AppKey的Header Key
    public static final String X_CA_KEY = "x-ca-key";
}
