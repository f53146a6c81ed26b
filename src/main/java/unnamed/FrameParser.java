/*
 * Collects raw byte chunks in a 2048-byte buffer and pulls out frames whose bytes 2–3 give a
 * big-endian payload length, handing each complete frame to the FrameListener together with the
 * caller's tag object. onBytes appends the data and picks a layout from byte 0: type 2 ends with
 * an XOR check byte and a 0x40 tail, and type 3 ends with a two-byte CRC16 and a 0x40 tail. The
 * buffer is cleared after a frame is delivered, or once the declared size has arrived without a
 * valid frame. Each call also restarts a 100 ms Handler timer that clears any partial frame if no
 * more bytes come.
 */
package unnamed;

import android.os.Handler;

import java.util.Arrays;

import smit.app.lib.TypeConvert;

/*
	【帧解析类】
	interface FrameListener - 帧侦听接口
 */
public final class FrameParser
{
	public interface FrameListener
	{
		void onFrame(byte[] frame, Object obj);
	}

	private byte[] buffer = new byte[2048];				//接收缓冲区
	private int length = 0;								//接收到的数据长度
	/**
	 * Created without a Looper argument, so the timeout task runs on the looper of the thread that
	 * built this parser.
	 */
	private Handler handler = new Handler();			//用来运行超时任务
	private boolean pending = false;					//是否正在接收
	private long timeoutMillis = 100;					//接收超时毫秒数
	private FrameListener listener;						//帧数据侦听器

	/*===================================================
	API-对外接口
	===================================================*/
	//设置帧侦听器
	public void setListener(FrameListener listener)
	{
		this.listener = listener;
	}

	//重置接收参数
	public void reset()
	{
		Arrays.fill(buffer, TypeConvert.intToByte(0));
		length = 0;
		pending = false;
	}

	/*===================================================
	数据解析处理方法
	@data : 接收到的原始字节数据
	@obj  : 附带参数，会在侦听器回调方法中原样返回
	===================================================*/
	public void onBytes(byte[] data, Object obj)
	{
		//如果数据有效
		if (null != data)
		{
			// A chunk longer than the buffer is cut to its first 2048 bytes.
			int dataLength = Math.min(data.length, buffer.length);

			//将接收到的原始字节加入缓冲区（放不下时从缓冲区开头重新存放）
			if ((length + dataLength) > buffer.length)
			{
				// If the chunk would not fit after the stored bytes, the partial frame is dropped.
				// For example, 2000 stored plus 100 new is over 2048, so the buffer keeps only the
				// 100 new bytes from index 0.
				System.arraycopy(data, 0, buffer, 0, dataLength);
				length = dataLength;
			}
			else
			{
				System.arraycopy(data, 0, buffer, length, dataLength);
				length += dataLength;
			}
			//置接收中标志
			pending = true;

			//解析帧
			if (length >= 6)
			{
				//第2、3字节为大端序的有效数据长度
				int payloadLength = (((int)buffer[2] & 0xff) << 8) + ((int)buffer[3] & 0xff);
				// Limits the declared length so the header and trailer indexes stay inside the
				// 2048-byte buffer.
				if (payloadLength <= (2048 - 6))
				{
					boolean frameCompleted = false;
					byte[] frame;
					int byteCRC;
					int frameTail;
					int frameType = TypeConvert.byteToInt(buffer[0]);

					//帧类型为UI帧
					if (2 == frameType)
					{
						//检查帧结束标志
						frameTail = TypeConvert.byteToInt(buffer[payloadLength + 4 + 1]);
						if (0x40 == frameTail)
						{
							//从第2字节起异或校验
							byteCRC = 0;
							// For type 2 the XOR covers the length bytes and the payload. With
							// payloadLength 3, bytes 2..6 are XORed, the check byte is at 7, the
							// tail at 8, and the frame is 9 bytes.
							for (int i = 2; i < (payloadLength + 2 + 2); i++)
								byteCRC ^= buffer[i];
							//校验通过，说明该帧已结束
							if (byteCRC == buffer[payloadLength + 4])
							{
								frame = new byte[payloadLength + 6];
								System.arraycopy(buffer, 0, frame, 0, (payloadLength + 6));
								//回调帧侦听器的onFrame函数
								if (null != listener)
									listener.onFrame(frame, obj);
								//重置帧缓冲区准备接收新的数据帧
								frameCompleted = true;
								reset();
							}
						}
					}
					//帧类型为网关帧
					else if ((3 == frameType) && ((payloadLength + 7) <= buffer.length))
					{
						// For type 3 the CRC sits at payloadLength+4 and +5, the tail at +6, and
						// the frame is payloadLength+7 bytes.
						frameTail = TypeConvert.byteToInt(buffer[payloadLength + 4 + 2]);
						if (0x40 == frameTail)
						{
							//取有效数据
							byte[] payload = new byte[payloadLength + 2];
							// The CRC input is the two length bytes plus the payload, passed as
							// hex text. The result is compared in uppercase with the hex of the
							// two received CRC bytes, in the order they are stored.
							System.arraycopy(buffer, 2, payload, 0, (payloadLength + 2));
							//取CRC计算
							String crcText = Crc16Util.crc16Hex(TypeConvert.bytesToHexString(payload));
							//取CRC
							byte[] crc = new byte[2];
							crc[0] = buffer[payloadLength + 4];
							crc[1] = buffer[payloadLength + 4 + 1];
							//比较CRC
							if ((null != crcText) && (crcText.toUpperCase().equals(TypeConvert.bytesToHexString(crc))))
							{
								frame = new byte[payloadLength + 7];
								System.arraycopy(buffer, 0, frame, 0, (payloadLength + 7));
								//回调帧侦听器的onFrame函数
								if (null != listener)
									listener.onFrame(frame, obj);
								//重置帧缓冲区准备接收新的数据帧
								frameCompleted = true;
								reset();
							}
						}
					}

					//如果帧还没有结束，检查缓冲区长度
					if (false == frameCompleted)
					{
						// If the full declared size is already buffered but the tail or check
						// failed, everything is discarded so the next chunk starts a fresh frame.
						// Other frame types are kept until the timeout fires or the buffer
						// overflows.
						frameCompleted = (3 == frameType) && (length >= (payloadLength + 7));
						if (false == frameCompleted)
							frameCompleted = (2 == frameType) && (length >= (payloadLength + 6));
						if (frameCompleted)
							reset();		//重置帧缓冲区准备接收新的数据帧
					}
				}
			}

			//开始超时接收
			if (true == pending)
			{
				// Removing the task before posting it restarts the timer, so a frame spread over
				// chunks that arrive within 100 ms of each other is kept.
				handler.removeCallbacks(timeoutTask);
				handler.postDelayed(timeoutTask, timeoutMillis);
			}
		}
	}

	//重置接收参数任务
	private Runnable timeoutTask = new Runnable()
	{
		@Override
		public void run()
		{
			reset();
		}
	};
}
