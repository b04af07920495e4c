// Stand-in for the lanritro integration server, which is not in this repo: only what the adapters use.
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/** A document passed between the server and an adapter. */
public class X4Document {
	private final byte[] content;

	X4Document(final byte[] content) {
		this.content = content;
	}

	public InputStream getAsInputStream() {
		return new ByteArrayInputStream(content);
	}

	public Document getAsDocument() throws DocumentException {
		return new SAXReader().read(getAsInputStream());
	}
}
