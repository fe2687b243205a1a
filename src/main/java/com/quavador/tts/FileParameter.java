/*
 * Binds a key to a File and exposes it through the parent's Object-typed file accessors.
 */
package com.quavador.tts;

import java.io.File;

public final class FileParameter extends Parameter {
	private File file;

	public FileParameter(String key, File file) {
		super(key);
		this.file = file;
	}

	@Override
	public final void setFile(Object file) {
		// A non-File argument throws ClassCastException.
		this.file = (File) file;
	}

	@Override
	public final Object getFile() {
		return file;
	}
}
