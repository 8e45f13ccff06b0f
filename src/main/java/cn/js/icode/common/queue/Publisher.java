package cn.js.icode.common.queue;

import com.alibaba.fastjson.JSONObject;

/**
 * 队列消息生产者
 */
public interface Publisher {

	/**
	 * 发布消息
	 * @param message JSON消息
	 * @return 是否成功
	 */
	public boolean publish(JSONObject message);
}
