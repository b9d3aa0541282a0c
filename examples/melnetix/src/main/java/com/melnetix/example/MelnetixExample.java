/*
 * main builds the server and blocks in await(). Each GET goes through doGet, which checks the Host
 * header and maps the servlet path onto a file under root. It then sends the file's bytes, gzipped
 * when both the client and GzipOptimize allow it. The content length is set from the bytes
 * actually sent.
 */
package com.melnetix.example;

import com.melnetix.container.WebResource;
import com.melnetix.container.filters.HostHeaderSecurityFilter;
import com.melnetix.container.servlets.GzipOptimize;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Serves the files of the folder named on the command line from an embedded Tomcat, checking the
 * Host header and compressing with gzip as the container does. The port is -Dserver.port (8080).
 */
public class MelnetixExample extends HttpServlet {

    private final File root;

    MelnetixExample(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        // args[0] is required; with no argument this throws ArrayIndexOutOfBoundsException.
        File root = new File(args[0]).getAbsoluteFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(Integer.getInteger("server.port", 8080));
        // getConnector creates the connector on the chosen port, which Tomcat does not add by
        // itself.
        tomcat.getConnector();
        Context context = tomcat.addContext("", root.getPath());
        // doGet's getMimeType needs these mappings; without them it returns null for common
        // extensions.
        Tomcat.addDefaultMimeTypeMappings(context);
        Tomcat.addServlet(context, "files", new MelnetixExample(root));
        context.addServletMappingDecoded("/", "files");
        tomcat.start();
        tomcat.getServer().await();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!HostHeaderSecurityFilter.getInst().filter(request)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        File file = new File(root, request.getServletPath());
        if (!file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String mimeType = getServletContext().getMimeType(file.getName());
        WebResource resource = () -> mimeType;
        byte[] body = Files.readAllBytes(file.toPath());
        String acceptEncoding = request.getHeader("Accept-Encoding");
        // A plain substring test on Accept-Encoding; the content type decides the rest.
        if (acceptEncoding != null && acceptEncoding.contains("gzip") && GzipOptimize.useCompress(resource)) {
            body = GzipOptimize.gzipCompress(body);
            response.setHeader("Content-Encoding", "gzip");
        }
        response.setContentType(mimeType);
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }
}
