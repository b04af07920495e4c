/*
 * Writes a ZIP archive to a file on the server from XML input that lists documents, each with a
 * filename and Base64 content. doZip builds the target path from the configured directory and
 * archive name, opens the archive and runs a SAX parse. The parse's handler adds one entry each
 * time a complete document element closes, decoding its content with the outer class's decode. The
 * archive is finished when the try-with-resources closes the stream after parsing, and the caller
 * gets a plain-text result, ok or the exception text, with the status set to match.
 */
package de.lanritro.integration.adapter.zipadapter;

import com.Ostermiller.util.Base64;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.engine.X4ModuleStates;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.X4XMLReaderFactory;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

@Deprecated
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "ZIP Compression", category = "Compression", description = "Enables ZIP compression of files and folders.", configurationBeanClass = ZipAdapter.Configuration.class, version = "1.0.0")
public class ZipAdapter implements Adapter,  Serializable, X4ModuleStates {
	
	private static final String DEPRECATED_MESSAGE = "ZIP Compression adapter is deprecated and will be removed in a future version. Use ZIP Converter adapter instead.";
	
	/**
	 * Shared by every instance and thread, so the deprecation warning is logged at most once per
	 * loaded class.
	 */
	private static AtomicBoolean showDeprecatedMessage = new AtomicBoolean(true);
	
	private static final long serialVersionUID = 85192396270394068L;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ZipAdapter.class);
	
	private static final String SLASH = "/";
	private static final String BACKSLASH = "\\";

	/**
	 * Starts as a fresh Status so the field is never null before init replaces it with the
	 * framework's one.
	 */
	private Status status = new Status();
	
	private final static String MODULE_NAME = "Adapter[ZipAdapter]";
	
	public static class Configuration {
		@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "directory", description = "Server's local directory, where the created ZIP archive will be stored", optional=false)
		private String directory;

		@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "zipName", description = "Name of ZIP archive to be created", optional=false)
		private String zipName;

		public String getDirectory() {
			return directory;
		}

		public String getZipName() {
			return zipName;
		}

		public void setDirectory(final String directory) {
			this.directory = directory;
		}

		public void setZipName(final String zipName) {
			this.zipName = zipName;
		}
	}

	/**
	 * Final and returned by getConfigurationBean, so values set on that object are the ones doZip
	 * reads; both settings must be present when doZip runs.
	 */
	private final Configuration cbean = new Configuration();

	@AdapterOperation(name = "Zip")
	public X4Document doZip(final X4Document input) {
			
		manageDeprecatedMessageDisplay();
		
		final String directory = cbean.getDirectory();
		final String zipName = cbean.getZipName();
		
		final boolean notSlash		= !(directory.endsWith(SLASH)) ;
		final boolean notBackslash	= !(directory.endsWith(BACKSLASH));

		String obtainedDir = directory;
		// A separator is appended only when neither kind ends the directory, e.g. /tmp/out with
		// zipName a.zip gives /tmp/out/a.zip, while C:\out\ is used as is.
		if (notSlash && notBackslash) {
			obtainedDir  = directory+SLASH;
		}

		// An existing file at this path is overwritten, and closing the stream here writes the
		// archive's central directory once parsing ends.
		try (final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(obtainedDir + zipName))) {
			
			final XMLReader reader = X4XMLReaderFactory.createXMLReader();
			reader.setContentHandler(new MySAXHandler(input, zos));

			reader.parse(new InputSource(input.getAsInputStream()));
			
		} catch (final Exception e) {
			LogHelper.generalError(e);
			status.setError();
			
			return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", "text/plain");			
		}

		status.setOk();
		
		return X4DocumentFactory.createX4Document("ok", "UTF-8", "text/plain");
	}

	/**
	 * Strips only newline characters before decoding, so Base64 wrapped across lines is accepted
	 * while carriage returns stay in the string; returns what the decoder gives, possibly null, or
	 * null after logging an exception.
	 */
	private byte[] decode(String data) {
		try {
			LOGGER.debug(MODULE_NAME + "decoding data");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < data.length(); i++) {
				if (data.charAt(i) != '\n')
					sb.append(data.charAt(i));
			}
			byte[] output = Base64.decodeToBytes(sb.toString());
			
			if(output == null)
				LOGGER.debug(MODULE_NAME + "data not decoded!");
			else
				LOGGER.debug(MODULE_NAME + "data decoded.");
				
			return output;
		} catch (Exception e) {
			LogHelper.generalError(e);
			return null;
		}
	}

	protected class MySAXHandler extends DefaultHandler {

		/**
		 * Names of the currently open elements, outermost first; getStackPath joins them into a
		 * path such as /data/documents/document/content.
		 */
		private final Vector<String> stack = new Vector<>();

		private ZipOutputStream zos = null;

		/**
		 * Non-null only while inside a filename or content element, so text anywhere else is
		 * dropped.
		 */
		private StringBuilder data = null;
		private String filename = null;
		private String content = null;

		public MySAXHandler(final X4Document input, final ZipOutputStream zos) {
			this.zos = zos;
		}

		private String getStackPath() {
			String path = "";
			for (int i = 0; i < stack.size(); i++) {
				path += SLASH + stack.get(i);
			}

			return path;
		}

		@Override
		public void characters(final char ch[], final int start, final int length) throws SAXException {
			if (data != null) {
				// A parser may deliver one element's text in several chunks, so they are appended
				// rather than assigned.
				data.append(new String(ch, start, length));
			}
		}

		@Override
		public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
			// Taken before the pop at the end, so the path still names the element that is
			// closing.
			String path = getStackPath();
			switch (path) {
			case "/data/documents/document/filename":
				if (data != null) {
					filename = data.toString();
					data = null;
				}
				break;
			case "/data/documents/document/content":
				if (data != null) {
					content = data.toString();
					data = null;
				}
				break;
			case "/data/documents/document":
				// Both children must have closed first; their order does not matter because each
				// is stored as it closes.
				if (filename == null || content == null)
					throw new SAXException("Incomplete document entry found.");
				try {
					// Starting a new entry closes the previous one; a repeated filename makes
					// ZipOutputStream throw, which surfaces as a SAXException and ends the whole
					// parse.
					zos.putNextEntry(new ZipEntry(filename));
					zos.write(decode(content));
				} catch (IOException e) {
					throw new SAXException(e);
				} finally {
					// Cleared even when writing fails, so values never carry into the next
					// document element.
					filename = null;
					content = null;
				}
				break;
			}
			
			stack.remove(stack.size() - 1);
		}

		@Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            // Uses the local name, falling back to the qualified name when the parser reports
            // none, as happens without namespace support.
            stack.add("".equals(localName) ? qName : localName);

            String path = getStackPath();
            switch (path) {
                case "/data/documents/document/filename":
                case "/data/documents/document/content":
                    data = new StringBuilder();
                    break;
            }
        }

	}

	@Override
	public void cleanup() throws AdapterException {}

	@Override
	public Object getConfigurationBean() {
		return cbean;
	}

	@Override
	public void init(final Status status, long actionId) throws AdapterException {
		this.status = status;
		
	}
	
	private static void manageDeprecatedMessageDisplay() {
		if(showDeprecatedMessage.compareAndSet(true, false)) {
			LOGGER.warn(DEPRECATED_MESSAGE);
		}
	}
}
