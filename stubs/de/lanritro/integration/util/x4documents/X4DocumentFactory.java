// Stand-in for the lanritro integration server, which is not in this repo: only what the adapters use.
package de.lanritro.integration.util.x4documents;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;

public final class X4DocumentFactory {
	private X4DocumentFactory() {
	}

	public static X4Document createX4Document(final byte[] content, final String encoding, final String mimeType) {
		return new X4Document(content);
	}

	/** The text, stored in the given encoding. */
	public static X4Document createX4Document(final String text, final String encoding, final String mimeType) {
		return new X4Document(text.getBytes(Charset.forName(encoding)));
	}

	public static X4Document createX4Document(final InputStream in, final String encoding, final String mimeType) {
		try (in) {
			return new X4Document(in.readAllBytes());
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static X4Document createX4Document(final Document document) {
		return new X4Document(document.asXML().getBytes(StandardCharsets.UTF_8));
	}
}
