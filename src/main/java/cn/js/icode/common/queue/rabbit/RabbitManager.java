/*
 * Connects publishers and subscribers to RabbitMQ through one fanout exchange per topic. Before a
 * publisher or subscription is set up, checkExchange declares the topic's exchange and records its
 * name: in a Redis set when Redis is available, otherwise in a static set local to this JVM. Each
 * subscriber gets its own durable queue, named from its topic and index and bound to that
 * exchange, so it receives its own copy of messages published on the topic. Delivered bodies are
 * parsed as JSON and passed to the subscriber, and remove deletes the subscriber's queue. Each
 * operation opens its own channel from a new RabbitPool.
 */
package cn.js.icode.common.queue.rabbit;

import cn.js.icode.common.log.Logger;
import cn.js.icode.common.queue.IQueueManager;
import cn.js.icode.common.queue.Publisher;
import cn.js.icode.common.queue.Subscriber;
import cn.js.icode.common.queue.rabbit.pool.RabbitPool;
import cn.js.icode.common.redis.RedisUtil;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * 队列管理器
 */
public class RabbitManager implements IQueueManager{

	/**
	 * Used by the anonymous consumer in subscribe to record failed deliveries.
	 */
	private Logger log = Logger.getInstance(RabbitManager.class);
	
	/**
	 * 交换机列表
	 */
	private static Set<String> exchanges = new HashSet<String>();
	/**
	 * Redis key of the set of declared exchange names; unlike the static set, it is shared by
	 * every process using the same Redis.
	 */
	private static final String KEY 	 = "RABBIT_EXCHANGES";
	
	
	/**
	 * For example, topic "order" maps to "order_Exchange".
	 */
	public static String getExchangeName(String topic){
		return topic + "_Exchange";
	}
	
	/**
	 * For example, topic "order" with index 2 gives queue "order_2". Subscribers with the same
	 * topic and index share one queue, so they split its messages rather than each getting all of
	 * them.
	 */
	private static String getQueueName(Subscriber subscriber){
		
		return subscriber.getTopic() + "_" + subscriber.getIndex();
	}
	
	/**
	 * The recorded-name lookup comes before any channel is opened, so a known topic needs no
	 * broker call. A name is recorded only after exchangeDeclare succeeds, so after an IOException
	 * the next call tries again.
	 */
	private static void checkExchange(String topic){
		String exchangeName = getExchangeName(topic);
		
		//检查该交换机是否已存在...
		if(RedisUtil.HAS_REDIS){
			
			//从Redis取得交换机列表
			Set<String> s = RedisUtil.getSet(KEY);
			// A null set means Redis has no entry yet, which is treated as not declared.
			if(s != null && s.contains(exchangeName)){
				return;
			}
			
		}else{
			if(exchanges.contains(exchangeName)){
				return;
			}
		}
		
		//创建交换机...
		RabbitPool rp = new RabbitPool();
		Channel channel = rp.getChannel();
		
		try {
			// A fanout exchange ignores routing keys and copies each message to every queue bound
			// to it.
			channel.exchangeDeclare(exchangeName, "fanout");
			
			//将交换机信息放入容器...
			if(RedisUtil.HAS_REDIS){
				RedisUtil.addIntoSet(KEY, exchangeName);
			}else{
				exchanges.add(exchangeName);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				channel.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * The channel is not closed here; it stays open and is passed to RabbitPublisher.
	 */
	@Override
	public Publisher createPublisher(String topic) {
		
		checkExchange(topic);
		
		RabbitPool rp = new RabbitPool();
		
		Channel channel = rp.getChannel();
		
		return new RabbitPublisher(channel, topic);
	}

	/**
	 * Returns true once consumption has started. On success the channel stays open because
	 * deliveries arrive through it; it is closed only on failure.
	 */
	@Override
	public boolean subscribe(final Subscriber subscriber) {
		String topic = subscriber.getTopic();
		checkExchange(topic);
		
		//队列名称
		String queueName = getQueueName(subscriber);
		
		RabbitPool rp = new RabbitPool();
		
		Channel channel = null;
				
		try {
			channel = rp.getChannel();
			setExchangeProperty(channel, queueName, getExchangeName(topic), "fanout");
			
			Consumer consumer = new DefaultConsumer(channel) {
				// Only deliveries whose routing key is "fanout" are processed; any others are
				// dropped without being consumed.
				@Override
			    public void handleDelivery(String consumerTag, Envelope envelope,
			    		                   AMQP.BasicProperties properties, byte[] body) throws IOException {
					
			    	        //获取Json消息...
			    	        if (envelope.getRoutingKey().equals("fanout")) {
			    	            String message = new String(body, "UTF-8");
			    	            
			    	            //消费（不是 JSON 的消息同样记录后跳过）
			    	            try{
			    	            	// Parse errors and exceptions thrown by consume are both
			    	            	// caught and logged under code 9994, so one bad message does
			    	            	// not stop the consumer. Because autoAck is on, the failed
			    	            	// message is not redelivered.
			    	            	JSONObject json = JSONObject.parseObject(message);
			    	            	subscriber.consume(json);
			    	            }catch(Exception ex){
			    	            	ex.printStackTrace();
			    	            	
			    	            	//记录错误日志...
			    	            	log.log(9994, ex.getMessage());
			    	            }
			    	        }
			    	    }
			};

			// With autoAck true, the broker treats each message as acknowledged as soon as it is
			// delivered.
			channel.basicConsume(queueName, true, consumer); // 在接收消息的时候，我们会把autoAck
																	// 置为true
			
			//订阅成功...
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			if(channel != null){
				try {
					channel.close();
				} catch (Exception ce) {
					ce.printStackTrace();
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * queueDeclare(durable true, exclusive false, autoDelete false) keeps the queue after the
	 * subscriber disconnects, and messages keep collecting in it until remove deletes it.
	 */
	private void setExchangeProperty(Channel channel, String queueName, String exchangeName, String routingKey) throws IOException{
		
		try {
			channel.queueDeclare(queueName, true, false, false, null);
			channel.queueBind(queueName, exchangeName, routingKey);
			channel.basicQos(1);
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown so that subscribe's catch closes the channel and returns false.
			throw e;	//队列未建好，订阅失败
		}
		
	}

	
	/**
	 * Returns false for a null subscriber or when queueDelete throws an IOException. Deleting the
	 * queue discards any messages still in it, and the topic's exchange is left in place.
	 */
	@Override
	public boolean remove(Subscriber subscriber) {
		
		if(subscriber == null){
			return false;
		}
		
		//队列名称
		String quequeName = getQueueName(subscriber);
		
		RabbitPool rp = new RabbitPool();
		Channel channel = null;
		try {
			channel = rp.getChannel();
			channel.queueDelete(quequeName);
		} catch (IOException e) {
			e.printStackTrace();
			
			return false;
		} finally{
			
			if(channel != null){
				try {
					channel.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	

}
