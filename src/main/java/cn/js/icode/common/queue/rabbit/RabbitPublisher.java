/*
 * Publishes JSON messages as UTF-8 bytes on a caller-supplied channel, to the exchange
 * RabbitManager names for the topic.
 */
package cn.js.icode.common.queue.rabbit;

import cn.js.icode.common.queue.Publisher;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * RabbitMQ队列消息生产者，消息发往主题的交换机
 */
public class RabbitPublisher implements Publisher {

	private Channel channel = null;
	private String topic = null;

	public RabbitPublisher(Channel channel, String topic) {
		this.channel = channel;
		this.topic = topic;
	}

	@Override
	public boolean publish(JSONObject message) {
		try {
			byte[] body = message.toJSONString().getBytes(StandardCharsets.UTF_8);
			// The routing key is "fanout" and no message properties are set. Only IOException
			// becomes false; other exceptions reach the caller.
			channel.basicPublish(RabbitManager.getExchangeName(topic), "fanout", null, body);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
