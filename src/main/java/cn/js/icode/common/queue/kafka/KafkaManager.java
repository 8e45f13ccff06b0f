/*
 * Implements the queue interface on Kafka: each publisher wraps a new string-serialising producer,
 * and each subscription runs its own consumer on a dedicated thread. A static registry maps each
 * consumer group id to its polling thread, and a thread keeps polling only while it is still the
 * registered entry. remove stops a thread by deleting its entry, waits for it, then drops the
 * group on the broker. The producer, consumer and admin settings are built once, in the static
 * initialiser, from the configured bootstrap servers.
 */
package cn.js.icode.common.queue.kafka;

import cn.js.icode.common.config.Config;
import cn.js.icode.common.log.Logger;
import cn.js.icode.common.queue.IQueueManager;
import cn.js.icode.common.queue.Publisher;
import cn.js.icode.common.queue.Subscriber;

import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;

/**
 * Kafka队列管理器，直接提供基本队列数据消息服务
 */
public class KafkaManager implements IQueueManager{
	
	
	private Logger log = Logger.getInstance(KafkaManager.class); 
	
	private static Map<String,Object> props_p = new HashMap<String, Object>();  
	private static Map<String,Object> props_s = new HashMap<String, Object>();  
	private static AdminClient adminClient = null;
	/**
	 * Shared by subscribe, remove and the worker loops across threads, hence the concurrent map.
	 */
	private static Map<String, Thread> consumers = new ConcurrentHashMap<String, Thread>();
    // 初始化消息队列配置信息
    static {    	
        props_p.put("bootstrap.servers", Config.getProperty("spring.kafka.bootstrap-servers")); 
        // The producer waits for all in-sync replicas, retries up to 3 times, batches up to 16384
        // bytes per partition, lingers 1 ms and buffers up to 33554432 bytes (32 MiB).
        props_p.put("acks", "all");                             
        props_p.put("retries", 3);                      
        props_p.put("batch.size", 16384);                       
        props_p.put("linger.ms", 1);                            
        props_p.put("buffer.memory", 33554432);                 
        props_p.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        props_p.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");        
        
        props_s.put("bootstrap.servers", Config.getProperty("spring.kafka.bootstrap-servers")); 
        // Offsets are committed automatically every second, and a group with no committed offset
        // starts at the newest messages.
        props_s.put("enable.auto.commit", "true");          
        props_s.put("auto.commit.interval.ms", "1000");     
        props_s.put("auto.offset.reset", "latest");  		//从最新的消息开始 消费
        props_s.put("session.timeout.ms", "30000");         
        props_s.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        props_s.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        
        // The admin client reuses the consumer settings, so it talks to the same bootstrap
        // servers.
        adminClient = AdminClient.create(props_s);
        
    }
    
    /**
     * Kafka队列管理器，直接提供基本队列数据消息服务
     */
    public KafkaManager() {       
    }
    
    
    private static String getGroupId(Subscriber subscriber) {
    	// There is one group per topic and index, e.g. topic "orders" with index 2 gives
    	// "orders_group_2"; subscribers with both values equal share a group.
    	return subscriber.getTopic() + "_group_" + subscriber.getIndex() ;
    }

    /**
     * 创建队列消息生产者
     * @param topic 消息队列（主题）名称
     * @return 队列消息生产者
     */
	@Override
	public Publisher createPublisher(String topic) {		
		// A new producer is opened on every call rather than shared.
		KafkaProducer<String, String> producer = new KafkaProducer<String, String>(props_p);		
		return new KafkaPublisher(producer,topic);		
	}
	
	/**
	 * 订阅队列消息
	 * @param subscriber 指定消息消费者
	 * @return 是否成功
	 */
	@Override
	public boolean subscribe(Subscriber subscriber) {
		String topic = subscriber.getTopic();
		String groupId = getGroupId(subscriber) ;		
        // 每个订阅用自己的一份配置，并发订阅时不会拿到别的组号
        Map<String,Object> props = new HashMap<String, Object>(props_s);
        props.put("group.id", groupId);    
        Collection<String> gIds = new HashSet<String>();
        gIds.add(groupId);
		
		try {
	        List<String> topics = new ArrayList<String>();
	        topics.add( topic ) ;		   
	        //实例化消费者
	        final Consumer<String, String> consumer = new KafkaConsumer<>(props);
	        //订阅消息
	        consumer.subscribe(topics);  
	   	        
	        //设置超时时间  
	        final Duration d = Duration.ofMillis(1000) ; 
	        Runnable r = new Runnable() {				
				@Override
				public void run() {									
					try {
					// Ends once remove deletes this entry or a later subscribe with the same group
					// id registers another thread; the change is seen after the current poll of up
					// to 1 s and its batch.
					while (consumers.get(groupId) == Thread.currentThread()) {  
			            //拉取消息  
			            ConsumerRecords<String, String> records = consumer.poll(d);
			            for (ConsumerRecord<String, String> record : records) {					            
			            	String value = record.value() ;
			            	JSONObject json = null;
			            	try {
			            		json = JSONObject.parseObject(value) ;
			            	}catch(Exception ex) {
			            		// 不是 JSON 的消息：记录后跳过，继续消费
			            		log.log(9994, ex.getMessage());
			            		continue;
			            	}
			            	try {
			            		subscriber.consume(json);
			            	}catch(Exception ex) {
			            		ex.printStackTrace();
			            		log.log(9994, ex.getMessage());
			            		log.log(9994, "\u961f\u5217\u6d88\u8d39\u8005\uff08" + subscriber.getTopic() + ":" + subscriber.getIndex()  + "\uff09\u56e0\u524d\u8ff0\u5f02\u5e38\u6682\u505c");
			            		// break abandons only the rest of this batch; polling continues,
			            		// and the consumer position has already moved past those records,
			            		// so this consumer does not poll them again.
			            		break;
			            	}		            		                
			            }
			            try {
							// Pauses 10 ms between polls; an interrupt is printed and does not end
							// the loop.
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
			        }
					} catch (Exception ex) {
						// 拉取失败：记录后结束该消费者
						ex.printStackTrace();
						log.log(9994, ex.getMessage());
					} finally {
						// The consumer is closed on the same worker thread that polled it, whether
						// the loop ended normally or by exception.
						consumer.close();
					}
				}
			};
			Thread t = new Thread(r);
			// Registering before start ensures the loop's first check finds this thread; reusing
			// an existing group id replaces, and so stops, the older thread.
			consumers.put(groupId, t);
			t.start();		
			// true only means the consumer was created and its thread started; later failures
			// inside the loop show up only in the logs.
			return true;
		}catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}		
	}
	
	/**
	 * 删除队列消息订阅者
	 * @param subscriber 指定消息消费者
	 * @return 是否成功
	 */
	@Override
	public boolean remove(Subscriber subscriber){	
		if(subscriber == null || adminClient == null) {
			return false;
		}		
		String groupId = getGroupId(subscriber) ;		
		List<String> groupIds = new ArrayList<String>();
		groupIds.add(groupId);
		// Removing the entry is what stops the worker; join waits up to 10 s for it to close its
		// consumer before the group is deleted.
		Thread t = consumers.remove(groupId);
		try {
			if (t != null) t.join(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        // The deletion request is sent without waiting for its result, so true is returned whether
        // or not the broker deletes the group.
        adminClient.deleteConsumerGroups(groupIds);
		return true;
	}
}
