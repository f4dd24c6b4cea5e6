package com.lanvotec.net.multipart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 字节块
 */
public class ByteArrayPart implements PartSource {

	/**
	 * 名称
	 */
	private String name;

	/**
	 * Byte array of data.
	 */
	private byte[] bytes;

	/**
	 * Constructor for ByteArrayPart.
	 * 
	 * @param name
	 *            Name to report for this piece of data.
	 * @param bytes
	 *            Array of byte data.
	 */
	public ByteArrayPart(String name, byte[] bytes) {

		this.name = name;
		// The array is kept by reference. Changing it later changes what getLength reports and
		// what is sent, and a null array fails on first use.
		this.bytes = bytes;

	}

	/**
	 * Return the length of the data.
	 * 
	 * @return The length.
	 * @see PartSource#getLength()
	 */
	@Override
	public long getLength() {

		return this.bytes.length;

	}

	/**
	 * Return the current name.
	 * 
	 * @see PartSource#getName()
	 */
	@Override
	public String getName() {

		return name;

	}

	/**
	 * Returns a stream that reads from the in-memory byte array.
	 * 
	 * @return An input stream.
	 * @throws IOException
	 *             If an IO problem occurs.
	 * @see PartSource#openStream()
	 */
	@Override
	public InputStream openStream() throws IOException {

		// Each call returns a new stream that starts at the beginning, so the data can be read
		// more than once.
		return new ByteArrayInputStream(this.bytes);

	}

}
