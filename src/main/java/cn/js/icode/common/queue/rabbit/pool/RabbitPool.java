/*
 * Keeps one static RabbitMQ connection for the process and opens a new channel on it for each
 * getChannel call.
 */
package cn.js.icode.common.queue.rabbit.pool;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.utility.LogicUtility;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

/**
 * RabbitMQ连接池：所有通道共用一个连接，由参数 spring.rabbitmq.* 配置
 */
public class RabbitPool {

	private static Connection connection = null;

	private static synchronized Connection getConnection() throws Exception {
		// The connection is rebuilt when it is absent or closed. A missing or unparsable port
		// falls back to 5672.
		if (connection == null || !connection.isOpen()) {
			ConnectionFactory factory = new ConnectionFactory();
			factory.setHost(Config.getProperty("spring.rabbitmq.host"));
			factory.setPort(LogicUtility.parseInt(Config.getProperty("spring.rabbitmq.port"), 5672));
			factory.setUsername(Config.getProperty("spring.rabbitmq.username"));
			factory.setPassword(Config.getProperty("spring.rabbitmq.password"));
			connection = factory.newConnection();
		}
		return connection;
	}

	/**
	 * 在共用连接上创建新的通道
	 */
	public Channel getChannel() {
		try {
			return getConnection().createChannel();
		} catch (Exception e) {
			throw new IllegalStateException("无法连接RabbitMQ：" + e.getMessage(), e);
		}
	}
}
