package com.lanvotec.net.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * The data of a file part: its length, its file name and a stream of its bytes.
 */
public interface PartSource {

	/**
	 * The number of bytes openStream yields.
	 */
	long getLength();

	/** The file name sent for the data; null sends none. */
	String getName();

	/** A new stream over the data from its start. */
	InputStream openStream() throws IOException;
}
