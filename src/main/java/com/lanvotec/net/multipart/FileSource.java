/*
 * Wraps an existing regular file as a PartSource. The constructor rejects null and non-files up
 * front, and the length and name are read from the file each time they are asked for.
 */
package com.lanvotec.net.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file on disk as a part source, sent under its own name.
 */
public class FileSource implements PartSource {

	private final File file;

	public FileSource(File file) throws FileNotFoundException {
		if (file == null || !file.isFile()) {
			throw new FileNotFoundException("Not a file: " + file);
		}
		this.file = file;
	}

	@Override
	public long getLength() {
		return file.length();
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public InputStream openStream() throws IOException {
		// Each call opens a new stream at the file's start; the caller must close it.
		return new FileInputStream(file);
	}
}
