/*
 * Handles the environment-prepared event by placing a one-entry property source that sets
 * spring.jpa.open-in-view to false ahead of every other property source in the environment.
 */
package com.melnetix.springboot.data.jdbc;

import java.util.Properties;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * 这个地方主要是关闭spring.jpa.open-in-view。
 */
@Configuration  
public class CloseOpenInViewConfiguration implements ApplicationListener<ApplicationEnvironmentPreparedEvent> {

	private static final String OPEN_IN_VIEW = "spring.jpa.open-in-view";
	
	@Override
	public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
		ConfigurableEnvironment environment = event.getEnvironment();
		
		Properties props = new Properties();
		props.put(OPEN_IN_VIEW, "false");

		// addFirst gives this source the highest precedence, so its false value wins over any
		// application file or other source that defines the same key.
		environment.getPropertySources().addFirst(
				new PropertiesPropertySource("HulkCP_properties", props));
	}

}
