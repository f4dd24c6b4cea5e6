package com.lanvotec.net.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One part of a multipart/form-data body (RFC 2388): its boundary line, the headers
 * Content-Disposition (form-data with the part's name), Content-Type and
 * Content-Transfer-Encoding, a blank line, then the body.
 */
public abstract class Part {

	/**
	 * All header bytes go through Encoder, so headers are ASCII.
	 */
	protected static final byte[] QUOTE_BYTES = Encoder.toBytes("\"");
	protected static final byte[] CRLF_BYTES = Encoder.toBytes("\r\n");
	protected static final byte[] DASHES_BYTES = Encoder.toBytes("--");

	private final String name;
	private final String contentType;
	private final String charset;
	private final String transferEncoding;

	/** A null contentType, charset or transferEncoding leaves that header or parameter out. */
	public Part(String name, String contentType, String charset, String transferEncoding) {
		// The name is required because it is the form field name in Content-Disposition.
		if (name == null) {
			throw new IllegalArgumentException("Name may not be null");
		}
		this.name = name;
		this.contentType = contentType;
		this.charset = charset;
		this.transferEncoding = transferEncoding;
	}

	protected abstract long getLength() throws IOException;

	/** Writes the Content-Disposition header up to its last parameter, without the line end. */
	protected void writeHeader(OutputStream out) throws IOException {
		out.write(Encoder.toBytes("Content-Disposition: form-data; name="));
		out.write(QUOTE_BYTES);
		// The name goes between the quotes as it is.
		out.write(Encoder.toBytes(name));
		out.write(QUOTE_BYTES);
	}

	protected abstract void writeBody(OutputStream out) throws IOException;

	/** Writes the whole part, from its boundary line to the line end after its body. */
	public void send(OutputStream out, byte[] boundary) throws IOException {
		out.write(DASHES_BYTES);
		out.write(boundary);
		out.write(CRLF_BYTES);
		// Subclasses may append parameters such as a file name before the line end that follows.
		writeHeader(out);
		out.write(CRLF_BYTES);
		if (contentType != null) {
			out.write(Encoder.toBytes("Content-Type: " + contentType
					+ (charset != null ? "; charset=" + charset : "")));
			out.write(CRLF_BYTES);
		}
		if (transferEncoding != null) {
			out.write(Encoder.toBytes("Content-Transfer-Encoding: " + transferEncoding));
			out.write(CRLF_BYTES);
		}
		// The blank line that separates headers from body.
		out.write(CRLF_BYTES);
		writeBody(out);
		// The line end after the body; the next boundary line follows it.
		out.write(CRLF_BYTES);
	}

	/** Writes parts one after the other and the closing boundary line. */
	public static void sendParts(OutputStream out, Part[] parts, byte[] boundary) throws IOException {
		for (Part part : parts) {
			part.send(out, boundary);
		}
		// The closing delimiter, --boundary-- and CRLF. With no parts, only this line is written.
		out.write(DASHES_BYTES);
		out.write(boundary);
		out.write(DASHES_BYTES);
		out.write(CRLF_BYTES);
	}
}
