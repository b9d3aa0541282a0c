package com.melnetix.container.servlets;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 扩展JDK的GZIPOutputStream功能,使能够处理压缩级别
 *
 */
public class TWGzipOutputStream extends GZIPOutputStream {

    /**
     * 创建新的TWGzipOutputStream.
     * 
     * @param out 实际的输出流
     * @throws java.io.IOException 如果不能创建该流则抛出
     */
    public TWGzipOutputStream(OutputStream out) throws IOException {
        super(out);
    }

    /**
     * 设置压缩级别
     * 
     * @param level 0代表不压缩
     */
    public void setLevel(int level) {
        // Uses the protected Deflater inherited from GZIPOutputStream. It must be called before
        // any data is written to take effect on all of it.
        def.setLevel(level);
    }

}
