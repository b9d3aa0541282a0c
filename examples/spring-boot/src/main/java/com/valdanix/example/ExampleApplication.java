/*
 * Boots a Spring application whose one handler takes every request under /api/, turns it into a
 * ServerRequest, checks its app key and then four CaHttpUtil checks in turn, and answers with the
 * database's CURRENT_TIMESTAMP as text once all pass. Two static bean methods bind the
 * artemis.server and artemis.app property groups; the bound ArtemisProperty is injected through
 * the constructor and supplies the expected key and secret.
 */
package com.valdanix.example;

import com.valdanix.artemis.config.ArtemisProperty;
import com.valdanix.artemis.server.ServerRequest;
import com.valdanix.artemis.server.config.ArtemisServerConfig;
import com.valdanix.artemis.server.util.CaHttpUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Checks every signed request under /api/ and answers it with the database's current time.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    /**
     * Holds the expected app key and the secret that is copied onto each request before its digest
     * check.
     */
    private final ArtemisProperty app;

    private final JdbcTemplate jdbcTemplate;

    public ExampleApplication(ArtemisProperty app, JdbcTemplate jdbcTemplate) {
        this.app = app;
        this.jdbcTemplate = jdbcTemplate;
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    @ConfigurationProperties("artemis.server")
    public static ArtemisServerConfig artemisServerConfig() {
        return new ArtemisServerConfig();
    }

    /**
     * Static, so Spring can build this bean without first creating ExampleApplication, whose
     * constructor itself needs an ArtemisProperty.
     */
    @Bean
    @ConfigurationProperties("artemis.app")
    public static ArtemisProperty artemisProperty() {
        return new ArtemisProperty();
    }

    @RequestMapping("/api/**")
    public ResponseEntity<String> api(HttpServletRequest request) throws IOException {
        ServerRequest serverRequest = CaHttpUtil.convertToServerRequest(request);
        // The configured key is the receiver, so a request with no key gets a 401 instead of a
        // NullPointerException, as long as artemis.app sets a key.
        if (!app.getAppKey().equals(serverRequest.getProperty().getAppKey())) {
            return unauthorized("x-ca-key");
        }
        // The secret must be set before validateMessageDigest, which reads it from the request's
        // property rather than from this class.
        serverRequest.getProperty().setAppSecret(app.getAppSecret());
        if (!CaHttpUtil.validateMessageDigest(serverRequest)) {
            return unauthorized("validateMessageDigest");
        }
        if (!CaHttpUtil.validateBodysMD5(serverRequest)) {
            return unauthorized("validateBodysMD5");
        }
        if (!CaHttpUtil.validateTimestampTimeout(serverRequest)) {
            return unauthorized("validateTimestampTimeout");
        }
        // The checks run in this order and stop at the first failure, so a request that fails an
        // earlier check never reaches the nonce check.
        if (!CaHttpUtil.validateNonce(serverRequest)) {
            return unauthorized("validateNonce");
        }
        // queryForObject reads the single column of the single row as a String.
        return ResponseEntity.ok(jdbcTemplate.queryForObject("SELECT CURRENT_TIMESTAMP", String.class));
    }

    private static ResponseEntity<String> unauthorized(String check) {
        // For example, unauthorized("x-ca-key") gives status 401 with the body "x-ca-key failed"
        // followed by a newline.
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(check + " failed\n");
    }
}
