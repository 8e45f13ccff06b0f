package cn.js.icode.common.queue;

/**
 * 队列管理器
 */
public interface IQueueManager {

	/**
	 * 创建队列消息生产者
	 * @param topic 消息队列（主题）名称
	 * @return 队列消息生产者
	 */
	public Publisher createPublisher(String topic);

	/**
	 * 订阅队列消息
	 * @param subscriber 指定消息消费者
	 * @return 是否成功
	 */
	public boolean subscribe(Subscriber subscriber);

	/**
	 * 删除队列消息订阅者
	 * @param subscriber 指定消息消费者
	 * @return 是否成功
	 */
	public boolean remove(Subscriber subscriber);
}
