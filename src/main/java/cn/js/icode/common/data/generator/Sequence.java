/*
 * Each instance hands out strictly increasing ids: the millisecond time shifted left 12 bits, ORed
 * with a 12-bit counter.
 */
package cn.js.icode.common.data.generator;

/**
 * 进程内唯一且递增的序列号：毫秒时间左移12位，加上同一毫秒内的计数。
 */
public class Sequence
{
	private long lastTime = -1L;
	private long counter = 0L;

	public synchronized long nextId()
	{
		long time = System.currentTimeMillis();
		// If the clock goes back, the last time is reused so ids never decrease.
		if(time < lastTime)
			time = lastTime;

		if(time == lastTime)
		{
			// The counter runs 0 to 4095. On the 4096th id within one millisecond it wraps to 0
			// and the id moves to the next millisecond. A later call still inside the real
			// millisecond then sees time below lastTime and continues from there.
			counter = (counter + 1) & 0xFFF;
			if(counter == 0)
			{
				// 同一毫秒内计数用尽，借用下一毫秒
				time = lastTime + 1;
			}
		}
		else
		{
			counter = 0;
		}
		lastTime = time;

		return (time << 12) | counter;
	}
}
