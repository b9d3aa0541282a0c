/*
 * When the data source registers its own MBeans, this asks the MBeanExporter, if a unique one is
 * available, to skip the bean named dataSource; with no exporter or several exporters, nothing
 * changes.
 */
package com.melnetix.springboot.data.jdbc;

import com.melnetix.hulk.HulkDataSource;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.jmx.export.MBeanExporter;

/**
 * 连接池自己注册 MBean 时，不让 Spring 的 MBeanExporter 再导出一次
 */
public class HulkDataSourceJmxConfiguration {

	public HulkDataSourceJmxConfiguration(HulkDataSource dataSource, ObjectProvider<MBeanExporter> mBeanExporter) {
		if (dataSource.isRegisterMbeans()) {
			mBeanExporter.ifUnique((exporter) -> exporter.addExcludedBean("dataSource"));
		}
	}
}
