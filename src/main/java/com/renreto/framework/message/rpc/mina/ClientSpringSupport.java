/*
 * Builds clients whose SessionPool is looked up by bean id in one XmlBeanFactory, loaded lazily
 * from the classpath file and shared by the whole class. getInstance first makes sure that factory
 * exists, then creates a new client per call and hands it the named pool. destroy destroys the
 * factory's singletons, and all static entry points lock on the class.
 */
package com.renreto.framework.message.rpc.mina;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

public class ClientSpringSupport extends ClientSupport {
	public static final String RPC_CLIENT_CONFIG_FILE = "spring.rpc.mina.client.xml";
	/**
	 * Set once by getClientDefaultSpringBeanFactory and reused afterwards; destroy leaves it
	 * assigned, so a later call returns the same factory.
	 */
	private static ListableBeanFactory beanFactory = null;

	public static SessionPool getSessionPoolByName(BeanFactory factory, String sessionPoolBeanId) {
		Object bean = factory.getBean(sessionPoolBeanId);
		// A bean of another type gives null rather than a ClassCastException.
		if (bean != null && (bean instanceof SessionPool)) {
			return (SessionPool) bean;
		} else {
			return null;
		}
	}

	public static SessionFactory getSessionFactoryByName(BeanFactory factory, String factoryId) {
		Object bean = factory.getBean(factoryId);
		if (bean != null && (bean instanceof SessionFactory)) {
			return (SessionFactory) bean;
		} else {
			return null;
		}
	}

	public static String[] getSessionPoolNames(ListableBeanFactory factory) {
		return factory.getBeanNamesForType(SessionPool.class);
	}

	/**
	 * If the id names no SessionPool, the lookup returns null and setSessionPool throws a
	 * NullPointerException, so a client never leaves here without a pool.
	 */
	public static synchronized ClientSpringSupport getInstance(String sessionPoolBeanId) {
		getClientDefaultSpringBeanFactory();
		ClientSpringSupport client = new ClientSpringSupport();
		client.setSessionPool(getSessionPoolByName(beanFactory, sessionPoolBeanId));
		return client;
	}

	public static synchronized ListableBeanFactory getClientDefaultSpringBeanFactory() {
		if (beanFactory != null) {
			return beanFactory;
		}
		beanFactory = new XmlBeanFactory(new ClassPathResource(RPC_CLIENT_CONFIG_FILE));
		return beanFactory;
	}

	/**
	 * 关闭client;
	 */
	public static synchronized void destroy() {
		if (beanFactory != null && (beanFactory instanceof XmlBeanFactory)) {
			((XmlBeanFactory) beanFactory).destroySingletons();
		}
	}

}
