/*
 * Gzip helpers for static web content: useCompress decides from a resource's MIME type whether it
 * should be compressed, and gzipCompress returns the compressed bytes at gzipCompressLevel. Both
 * static flags are read from system properties once, when the class loads.
 */
package com.melnetix.container.servlets;

import com.melnetix.container.WebResource;

import java.io.ByteArrayOutputStream;

public class GzipOptimize {

    public static boolean optimize = Boolean.valueOf(System.getProperty("optimize-static", "false"));

    private final static boolean forceUseSendfileEnabled = Boolean.getBoolean("forceUseSendfile");

    public static int gzipCompressLevel = 9;

    public static byte[] gzipCompress(byte[] src) {
        if(src == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            TWGzipOutputStream gzip = new TWGzipOutputStream(out);
            gzip.setLevel(gzipCompressLevel);
            gzip.write(src);
            // finish writes the gzip trailer; without it the returned bytes would not form a
            // complete stream.
            gzip.finish();
            gzip.flush();
            gzip.close();
        } catch (Exception ex) {
            // A failure returns null, the same result as a null input.
            return null;
        }

        return out.toByteArray();
    }

    public static boolean useCompress(WebResource resource) {
        if(forceUseSendfileEnabled) {
            return false;
        }
        boolean compress = false;
        String mimeType = resource.getMimeType();
        // A null MIME type counts as compressible, and so does text/html or application/xml, but
        // image/png does not.
        if (mimeType==null || mimeType.startsWith("text") || mimeType.endsWith("xml")
                || mimeType.contains("/javascript")) {
                compress = true;
        }
        return compress;
    }
}
