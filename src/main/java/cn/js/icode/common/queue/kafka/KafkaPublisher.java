/*
 * Publishes JSON messages to one Kafka topic through a producer supplied by the caller; records
 * carry no key.
 */
package cn.js.icode.common.queue.kafka;

import cn.js.icode.common.queue.Publisher;

import com.alibaba.fastjson.JSONObject;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Kafka队列消息生产者
 */
public class KafkaPublisher implements Publisher {

	private KafkaProducer<String, String> producer = null;
	private String topic = null;

	public KafkaPublisher(KafkaProducer<String, String> producer, String topic) {
		this.producer = producer;
		this.topic = topic;
	}

	@Override
	public boolean publish(JSONObject message) {
		try {
			// get() blocks until the send completes. Any failure is printed and reported as false
			// instead of thrown.
			producer.send(new ProducerRecord<String, String>(topic, message.toJSONString())).get();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
