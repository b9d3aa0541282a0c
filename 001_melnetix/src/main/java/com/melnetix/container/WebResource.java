package com.melnetix.container;

/**
 * 容器中的资源，GzipOptimize 依据它的 MIME 类型决定是否压缩
 */
public interface WebResource {

    /**
     * May return null; GzipOptimize.useCompress still compresses such a resource, as the tests
     * expect.
     */
    String getMimeType();
}
