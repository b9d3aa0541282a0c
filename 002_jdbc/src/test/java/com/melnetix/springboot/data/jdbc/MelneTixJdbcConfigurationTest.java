/*
 * Boots a non-web Spring Boot context with full auto-configuration and command-line properties,
 * then checks the HulkDataSource wiring. It covers property binding, the JMX exclusion, no pool
 * without the type setting, and open-in-view being forced off. Each context is closed by
 * try-with-resources, so every test starts from its own context.
 */
package com.melnetix.springboot.data.jdbc;

import com.melnetix.hulk.HulkDataSource;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;

class MelneTixJdbcConfigurationTest {

	@SpringBootConfiguration
	@EnableAutoConfiguration
	static class Application {
	}

	private static ConfigurableApplicationContext run(String... args) {
		return new SpringApplicationBuilder(Application.class).web(WebApplicationType.NONE).run(args);
	}

	@Test
	void hulkDataSourceIsBuiltFromTheProperties() throws Exception {
		try (ConfigurableApplicationContext context = run(
				"--server.melnetix.datasource.type=com.melnetix.hulk.HulkDataSource",
				"--server.melnetix.datasource.url=jdbc:h2:mem:hulk",
				"--server.melnetix.datasource.username=sa",
				"--server.melnetix.datasource.hulk.pool-name=hulk-test",
				"--server.melnetix.datasource.hulk.max-pool-size=1",
				"--server.melnetix.datasource.hulk.remove-abandoned-time=5")) {
			HulkDataSource dataSource = (HulkDataSource) context.getBean(DataSource.class);
			assertThat(dataSource.getPoolName()).isEqualTo("hulk-test");
			assertThat(dataSource.getMaximumPoolSize()).isEqualTo(1);
			// 5 seconds become 5000, a factor of 1000.
			assertThat(dataSource.getLeakDetectionThreshold()).isEqualTo(5000L);
			// Borrowing a connection and running SELECT 1 shows the pool reaches the H2 URL.
			try (Connection connection = dataSource.getConnection();
					ResultSet rs = connection.createStatement().executeQuery("SELECT 1")) {
				assertThat(rs.next()).isTrue();
				assertThat(rs.getInt(1)).isEqualTo(1);
			}
		}
	}

	@Test
	void springDoesNotExportThePoolThatRegistersItsOwnMBeans() throws Exception {
		try (ConfigurableApplicationContext context = run(
				"--server.melnetix.datasource.type=com.melnetix.hulk.HulkDataSource",
				"--server.melnetix.datasource.url=jdbc:h2:mem:jmx",
				"--server.melnetix.datasource.hulk.register-mbeans=true",
				"--spring.jmx.enabled=true")) {
			MBeanServer server = context.getBean(MBeanServer.class);
			// The pattern matches name=dataSource in any domain; an empty result shows the
			// exporter left the bean out.
			assertThat(server.queryNames(new ObjectName("*:name=dataSource,*"), null)).isEmpty();
		}
	}

	@Test
	void noHulkDataSourceWithoutTheType() {
		try (ConfigurableApplicationContext context = run()) {
			// Without server.melnetix.datasource.type, no HulkDataSource bean is created.
			assertThat(context.getBeansOfType(HulkDataSource.class)).isEmpty();
		}
	}

	@Test
	void openInViewIsTurnedOff() {
		try (ConfigurableApplicationContext context = run("--spring.jpa.open-in-view=true")) {
			// The test expects false to win over a true given on the command line.
			assertThat(context.getEnvironment().getProperty("spring.jpa.open-in-view")).isEqualTo("false");
		}
	}
}
