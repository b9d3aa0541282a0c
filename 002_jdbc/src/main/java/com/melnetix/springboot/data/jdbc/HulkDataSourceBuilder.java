/*
 * Static entry point for a Spring Boot DataSourceBuilder fixed to build HulkDataSource.
 */
package com.melnetix.springboot.data.jdbc;

import com.melnetix.hulk.HulkDataSource;

import org.springframework.boot.jdbc.DataSourceBuilder;

/**
 * 创建 HulkDataSource 的 DataSourceBuilder
 */
public final class HulkDataSourceBuilder {

	/**
	 * No instances; use create.
	 */
	private HulkDataSourceBuilder() {
	}

	public static DataSourceBuilder<HulkDataSource> create(ClassLoader classLoader) {
		return DataSourceBuilder.create(classLoader).type(HulkDataSource.class);
	}
}
