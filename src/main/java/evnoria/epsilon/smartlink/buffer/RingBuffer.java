/*
 * Fixed-capacity circular byte queue. fillFrom appends stream bytes after the stored ones, peek
 * and readShort look without removing, and take removes from the front. head indexes the oldest
 * byte and count holds how many are stored; each wrap subtracts capacity once.
 */
package evnoria.epsilon.smartlink.buffer;

import java.io.IOException;
import java.io.InputStream;

public class RingBuffer {
	private int head;
	private int count;

	private byte[] data;
	private int capacity;

	public RingBuffer(int size) {
		capacity = size;
		data = new byte[capacity];
	}

	public byte peek(int offset) {
		// Out-of-range offsets yield 0, which cannot be told apart from a stored zero byte.
		if ((offset >= count) || (offset < 0)) {
			return 0;
		}

		int index = offset + head;
		if (index >= capacity) {
			index -= capacity;
		}
		return data[index];
	}


	public int size() {
		return count;
	}

	/**
	 * Polls available() every 100 ms until data or timeout, then reads only into the contiguous
	 * free span, so filling past the array end needs another call. Returns -2 on timeout, -1 on
	 * I/O error or interrupt, else the new count.
	 */
	public int fillFrom(InputStream aStream, long timeout) {
		int spaceAvaliable;
		int relIndex = head + count;

		if (relIndex >= capacity) {
			relIndex -= capacity;
			spaceAvaliable = head - relIndex;
		} else {
			spaceAvaliable = capacity - relIndex;
		}

		int bytes = -2;// stays -2 when no data arrived before the timeout

		try {
			while (aStream.available() == 0 && timeout > 0) {
				Thread.sleep(100);
				timeout = timeout - 100;
			}
			if (aStream.available() > 0) {
				bytes = aStream.read(data, relIndex, spaceAvaliable);
			}
		} catch (IOException e) {
			bytes = -1;
		} catch (InterruptedException e) {
			bytes = -1;
		}

		if (bytes < 0){
			return bytes;
		}
		

		if (bytes >= 0) {
			count += bytes;
		} else if (count <= 0) {
			return -1;
		}
		return count;
	}

	public int readShort(int location) {
		byte high = peek(location);
		byte low = peek(location + 1);
		// Big-endian, masked against sign extension: bytes 0x12, 0x34 give 0x1234.
		return ((high & 0xff) << 8) | (low & 0xff);
	}

	public void clear() {
		head = 0;
		count = 0;
	}

	public byte[] take(int amount) {
		amount = (amount > count) ? count : amount;
		byte[] out = new byte[amount];

		int relIndex = head + amount;
		// Example: capacity 8, head 6, amount 4 gives relIndex 10, so two bytes come from the end,
		// two from index 0, and head becomes 2.
		if (relIndex > capacity) {
			int a1 = capacity - head;
			int a2 = relIndex - capacity;

			System.arraycopy(data, head, out, 0, a1);
			System.arraycopy(data, 0, out, a1, a2);
		} else {
			System.arraycopy(data, head, out, 0, amount);
		}

		head += amount;
		if (head >= capacity) {
			head -= capacity;
		}
		count -= amount;
		return out;

	}
}
