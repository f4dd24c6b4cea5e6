package com.lanvotec.net.multipart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilePart extends Part {

	/**
	 * Default content encoding of file attachments.
	 */
	public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

	/**
	 * Default charset of file attachments.
	 */
	public static final String DEFAULT_CHARSET = "ISO-8859-1";

	/**
	 * Default transfer encoding of file attachments.
	 */
	public static final String DEFAULT_TRANSFER_ENCODING = "binary";

	/**
	 * Prefix of the file name parameter as a byte array
	 */
	private static final byte[] FILENAME_PREFIX = Encoder.toBytes("; filename=");

	/**
	 * 源文件
	 */
	private PartSource source;

	/**
	 * FilePart Constructor.
	 * 
	 * @param name
	 *            the name for this part
	 * @param partSource
	 *            the source for this part
	 */
	public FilePart(String name, PartSource partSource) {
		this(name, partSource, null, null);
	}

	/**
	 * FilePart Constructor.
	 * 
	 * @param name
	 *            the name for this part
	 * @param partSource
	 *            the source for this part
	 * @param contentType
	 *            the content type for this part, if <code>null</code> the
	 *            {@link #DEFAULT_CONTENT_TYPE default} is used
	 * @param charset
	 *            the charset to be used to encode the name parameter, if
	 *            <code>null</code> the {@link #DEFAULT_CHARSET default} is used
	 */
	public FilePart(String name, PartSource partSource, String contentType,
			String charset) {

		// Null content type or charset is replaced by the defaults here. The source check has to
		// come after this call, because super must come first.
		super(name, (contentType == null) ? DEFAULT_CONTENT_TYPE : contentType,
				(charset == null) ? DEFAULT_CHARSET : charset,
				DEFAULT_TRANSFER_ENCODING);

		// Rejecting null here lets getLength, writeHeader and writeBody use the source without
		// null checks.
		if (partSource == null) {
			throw new IllegalArgumentException("Source may not be null");
		}

		this.source = partSource;

	}

	/**
	 * FilePart Constructor.
	 * 
	 * @param name
	 *            the name for this part
	 * @param file
	 *            the file to post
	 * @throws FileNotFoundException
	 *             if the file source cannot be created
	 */
	public FilePart(String name, File file) throws FileNotFoundException {
		this(name, new FileSource(file), null, null);
	}

	/**
	 * @see PartSource#getLength()
	 */
	@Override
	protected long getLength() throws IOException {
		return this.source.getLength();
	}

	/**
	 * Write the disposition header to the output stream
	 * 
	 * @param out
	 *            The output stream
	 * @throws IOException
	 *             If an IO problem occurs
	 * @see Part#writeHeader(OutputStream)
	 */
	@Override
	protected void writeHeader(OutputStream out) throws IOException {

		super.writeHeader(out);

		// The filename parameter is written after the header from Part and is left out entirely
		// when the source has no name.
		String fileName = this.source.getName();
		if (fileName != null) {
			out.write(FILENAME_PREFIX);
			out.write(QUOTE_BYTES);
			out.write(Encoder.toBytes(fileName));
			out.write(QUOTE_BYTES);
		}

	}

	/**
	 * Write the data to the output stream.
	 * 
	 * @param out
	 *            The output stream
	 * @throws IOException
	 *             If an IO problem occurs.
	 * @see Part#writeBody(OutputStream)
	 */
	@Override
	protected void writeBody(OutputStream out) throws IOException {

		// An empty source writes no body and never opens a stream.
		if (getLength() == 0) {
			return;
		}

		byte[] tmp = new byte[4096];
		InputStream instream = this.source.openStream();
		try {

			int len;
			// read returns -1 at end of stream. Data is copied in 4096-byte chunks, e.g. 10000
			// bytes go out as 4096, 4096 and 1808.
			while ((len = instream.read(tmp)) >= 0) {
				out.write(tmp, 0, len);
			}

		} finally {
			// The input stream is closed even when a write fails. The output stream stays open and
			// belongs to the caller.
			instream.close();
		}

	}

}
