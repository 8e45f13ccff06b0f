/*
 * Runs KafkaManager and RabbitManager through one scenario. Two Inbox subscribers join a fresh
 * topic, probes are published until both receive, then a non-JSON text must not stop either one. A
 * JSON message must reach both, and a removed subscriber must receive nothing more. Inbox collects
 * what consume() receives so the test thread can wait on it. Each test sends the raw text with its
 * broker's own client through TextSender; the rabbit test also checks that the exchange name is
 * recorded in Redis.
 */
package cn.js.icode.common.queue;

import static org.junit.Assert.*;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.queue.kafka.KafkaManager;
import cn.js.icode.common.queue.rabbit.RabbitManager;
import cn.js.icode.common.queue.rabbit.pool.RabbitPool;
import cn.js.icode.common.redis.RedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.Test;

/**
 * KafkaManager and RabbitManager on the brokers that scripts/services.sh starts.
 */
public class QueueManagerTest
{
	static class Inbox extends Subscriber
	{
		/**
		 * A LinkedBlockingQueue lets the test wait in poll while consume() adds messages.
		 */
		final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<JSONObject>();

		Inbox(String topic, int index)
		{
			super(topic, index);
		}

		@Override
		public void consume(JSONObject message)
		{
			messages.add(message);
		}
	}

	private static JSONObject message(String kind, int n)
	{
		// JSONObject(true) keeps insertion order; the equality checks below compare contents.
		JSONObject json = new JSONObject(true);
		json.put("kind", kind);
		json.put("n", n);
		json.put("text", "订单已创建");
		return json;
	}

	/** Sends a text as it is, outside the managers' publishers. */
	interface TextSender
	{
		void send(String text) throws Exception;
	}

	private static void publishSubscribeRemove(IQueueManager qm, String topic, TextSender textSender) throws Exception
	{
		// Both subscribers receive every message below, so each is delivered to all of them rather
		// than shared.
		Inbox a = new Inbox(topic, 1), b = new Inbox(topic, 2);
		assertTrue(qm.subscribe(a));
		assertTrue(qm.subscribe(b));
		Publisher publisher = qm.createPublisher(topic);
		// a subscriber may join a little after subscribe() returns: probe until both receive
		for (int i = 0; i < 120 && (a.messages.isEmpty() || b.messages.isEmpty()); i++)
		{
			// Up to 120 probes, half a second apart, which is about one minute, until both inboxes
			// hold something.
			assertTrue(publisher.publish(message("probe", i)));
			Thread.sleep(500);
		}
		// An extra second lets late probes arrive before the inboxes are cleared, so they are not
		// taken for the messages under test.
		Thread.sleep(1000);
		a.messages.clear();
		b.messages.clear();

		// a message that is not JSON is passed over, and the subscribers go on
		textSender.send("not JSON");
		// Sent after the non-JSON text, this message must still reach both subscribers.
		JSONObject sent = message("order", 1);
		publisher.publish(sent);
		assertEquals(sent, a.messages.poll(20, TimeUnit.SECONDS));
		assertEquals(sent, b.messages.poll(20, TimeUnit.SECONDS));

		assertTrue(qm.remove(a));
		sent = message("order", 2);
		publisher.publish(sent);
		assertEquals(sent, b.messages.poll(20, TimeUnit.SECONDS));
		// The removed subscriber gets nothing within three seconds.
		assertNull(a.messages.poll(3, TimeUnit.SECONDS));
		qm.remove(b);
	}

	@Test
	public void kafka() throws Exception
	{
		String topic = "icode_kafka_" + System.currentTimeMillis();
		Properties props = new Properties();
		// A plain producer with string serializers writes raw text to the topic, outside
		// KafkaManager.
		props.put("bootstrap.servers", Config.getProperty("spring.kafka.bootstrap-servers"));
		KafkaProducer<String, String> producer = new KafkaProducer<String, String>(props, new StringSerializer(), new StringSerializer());
		// get() waits until the send completes, so the text is on the topic before the JSON
		// message.
		publishSubscribeRemove(new KafkaManager(), topic, text -> producer.send(new ProducerRecord<String, String>(topic, text)).get());
		producer.close();
	}

	@Test
	public void rabbitKeepsItsExchangesInRedis() throws Exception
	{
		String topic = "icode_rabbit_" + System.currentTimeMillis();
		// Publishes on a pooled channel to the exchange RabbitManager names for the topic, with
		// routing key "fanout".
		publishSubscribeRemove(new RabbitManager(), topic, text -> new RabbitPool().getChannel()
				.basicPublish(RabbitManager.getExchangeName(topic), "fanout", null, text.getBytes(StandardCharsets.UTF_8)));
		assertTrue(RedisUtil.HAS_REDIS);
		// The exchange name is kept in the Redis set RABBIT_EXCHANGES.
		assertTrue(RedisUtil.getSet("RABBIT_EXCHANGES").contains(RabbitManager.getExchangeName(topic)));
	}
}
