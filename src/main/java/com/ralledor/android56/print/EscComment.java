/*
 * Each Add method appends the bytes of one printer command at index, and the buffer doubles when
 * full. Text and barcode data are encoded to bytes before they are appended.
 */
package com.ralledor.android56.print;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * ESC/POS 打印指令缓冲区：BluetoothPrinter 往里写指令，再把 buf 的前 index 个字节发给打印机。
 */
public class EscComment {
	public byte[] buf;
	public int index;

	public EscComment(int capacity) {
		buf = new byte[capacity];
		index = 0;
	}

	/** 写一个原始字节 */
	public void AddWriteByte(int b) {
		// Doubling keeps appends cheap on average; only the low eight bits of the int are stored.
		if (index >= buf.length)
			buf = Arrays.copyOf(buf, buf.length * 2);
		buf[index++] = (byte) b;
	}

	private void addBytes(byte[] bytes) {
		for (byte b : bytes)
			AddWriteByte(b);
	}

	/** ESC @ 初始化打印机 */
	public void AddInit() {
		AddWriteByte(0x1B);
		AddWriteByte(0x40);
	}

	/** ESC 3 n 设置行间距 */
	public void AddSetLineSpace(int n) {
		AddWriteByte(0x1B);
		AddWriteByte(0x33);
		AddWriteByte(n);
	}

	/** 文字按打印机的 GBK 编码写入 */
	public void UTF8ToGBK(String s) {
		try {
			addBytes(s.getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			// If GBK is unavailable, the platform default charset is used instead.
			addBytes(s.getBytes());
		}
	}

	/** HT 跳到下一个制表位 */
	public void AddNextTab() {
		AddWriteByte(0x09);
	}

	/** LF 打印并换行 */
	public void AddEnterPrint() {
		AddWriteByte(0x0A);
	}

	/**
	 * 打印条码：type 的十位以上是条码类型（73 = CODE128），个位是号码文字的位置（1 = 条码上方）。
	 * GS H n 设文字位置，GS k m n data 打印条码。
	 */
	public void AddCodePrint(int type, String data) {
		int m = type / 10;
		AddWriteByte(0x1D);
		AddWriteByte(0x48);
		AddWriteByte(type % 10);
		// For type 731, for example, m is 73 and the text position is 1. For type 73 the data gets
		// the {B prefix before its length is taken, and that length is sent as a single byte ahead
		// of the data.
		byte[] code = (m == 73 ? "{B" + data : data).getBytes();
		AddWriteByte(0x1D);
		AddWriteByte(0x6B);
		AddWriteByte(m);
		AddWriteByte(code.length);
		addBytes(code);
	}
}
