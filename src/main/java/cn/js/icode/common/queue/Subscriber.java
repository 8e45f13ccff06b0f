/*
 * Base for queue consumers: the topic and index are fixed at construction, and subclasses
 * implement consume, which may throw to its caller.
 */
package cn.js.icode.common.queue;

import com.alibaba.fastjson.JSONObject;

/**
 * 队列消息消费者，同一主题下不同序号的消费者各自收到全部消息
 */
public abstract class Subscriber {

	private String topic = null;
	private int index = 0;

	public Subscriber(String topic, int index) {
		this.topic = topic;
		this.index = index;
	}

	public String getTopic() {
		return topic;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * 消费消息
	 * @param message JSON消息
	 */
	public abstract void consume(JSONObject message) throws Exception;
}
