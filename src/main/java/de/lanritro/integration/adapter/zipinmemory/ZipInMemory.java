/*
 * Converts between ZIP archives and an XML form in memory. Unzipping turns each archive entry into
 * a File or Directory element whose text is the Base64 of the entry's bytes, and zipping does the
 * reverse from the direct children of the input's root element. Unzip returns all entries at once
 * under an Archiv root. UnzipIterator keeps one open stream in the shared ProcessContext, under a
 * key built from the action id, and hands back one entry per call until the archive is exhausted.
 * Errors set the error status and return a plain-text document holding the message instead of XML.
 */
package de.lanritro.integration.adapter.zipinmemory;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
        displayName = "ZIP in Memory Compression",
        category = "Compression",
        description = "Enables ZIP file compression and decompression in memory (without filesystem access).",
        configurationBeanClass = ConfigurationBean.class,
        version = "1.0.0")
public class ZipInMemory implements Adapter {
    private final static Logger LOGGER = LoggerFactory.getLogger(ZipInMemory.class);
    private static final String DEPRECATED_MESSAGE = "ZIP in Memory Compression adapter is deprecated and will be removed in a future version. Use ZIP Converter adapter instead.";
    /**
     * Static, so the deprecation warning is logged once per loaded class across all instances and
     * threads, not once per adapter.
     */
    private static AtomicBoolean showDeprecatedMessage = new AtomicBoolean(true);
    private ConfigurationBean bean= new ConfigurationBean();
    private Status status;
    /**
     * Counter for generated names of nameless elements while zipping; init and cleanup reset it to
     * 1, so numbering keeps rising across Zip calls made between them.
     */
    private int unnamed = 1;
    /**
     * Suffix of the ProcessContext key in UnzipIterator, which keeps the streams of different
     * actions apart.
     */
    private long actionID;
	private static final int BUFFER_SIZE = 1024;
	private static final String FILE_ELEMENT_TYPE = "File";
	private static final String DIRECTORY_ELEMENT_TYPE = "Directory";
    
    @Override
    public void init(Status status, long actionId) throws AdapterException {
        this.status = status;
        actionID = actionId;
        unnamed = 1;
    }

    @Override
    public Object getConfigurationBean() {
        return bean;
    }

    @Override
    public void cleanup() throws AdapterException {
        unnamed = 1;
    }

    @AdapterOperation(name = "Unzip")
    public X4Document doUnzip(final X4Document input) {
        manageDeprecatedMessageDisplay();
    	Document ret = DocumentFactory.getInstance().createDocument();
        Element root = ret.addElement("Archiv");
        
        // Charset.forName throws subclasses of IllegalArgumentException for bad or unsupported
        // names, and ZipInputStream throws IllegalArgumentException when an entry name cannot be
        // decoded with the charset; both land in the first catch below.
        try (
            ZipInputStream zi = new ZipInputStream(new BufferedInputStream(input.getAsInputStream(), BUFFER_SIZE), Charset.forName(StringUtils.isEmpty(bean.getEncoding()) ? StandardCharsets.UTF_8.name() : bean.getEncoding()));
        ) {
            ZipEntry entry = zi.getNextEntry();
            while (entry != null) {
                Element file = elementFromZipEntry(zi, entry);
                root.add(file);
                // A newline after each entry element separates the entries in the serialized XML.
                root.addText("\n");
                entry = zi.getNextEntry();
            }
        } catch (IllegalArgumentException e) {
        	return setErrorStatusAndDocumentError("The provided encoding is not valid for input files contained in the zip");
        } catch (Exception e) {
            return setErrorStatusAndDocumentError("Some Problems during Unzipping");
        }
        return X4DocumentFactory.createX4Document(ret);
    }

	@AdapterOperation(name = "UnzipIterator")
	public X4Document doUnzipIterator(final X4Document input) {
    	// The open stream is kept in the process context so that each call returns the next entry
    	String key = "UnzipIterator"+actionID;
        X4Document result = null;
    	// The input document is only read on the first call for this action; later calls ignore it
    	// and continue the stored stream.
    	Object obj = ProcessContext.get(key);
    	if (obj == null) {
    		// Unlike in Unzip, this stream is not buffered and not closed by try-with-resources;
    		// it stays open between calls until the end of the archive or an error removes it from
    		// the context.
    		obj = new ZipInputStream(input.getAsInputStream(), Charset.forName(StringUtils.isEmpty(bean.getEncoding()) ? StandardCharsets.UTF_8.name() : bean.getEncoding()));
    		ProcessContext.set(key, obj);
    	}
    	// Anything else stored under the key is reported as an error and left in the context.
    	if (obj instanceof ZipInputStream) {
    		ZipInputStream zi = (ZipInputStream) obj;
    		try {
    			ZipEntry entry = zi.getNextEntry();
    			if (entry == null) {
    				// No more entries: signal the end of the iteration
    				status.setTimeoutExceed();
    				// Removing the key lets a later call on the same action start a new archive
    				// from its input.
    				ProcessContext.remove(key);
    				zi.close();
    				result = null;
    			} else {
    				status.setOk();
    				Document ret = DocumentFactory.getInstance().createDocument();
    				// The single entry element becomes the root of the returned document, without
    				// the Archiv wrapper.
    				ret.add(elementFromZipEntry(zi, entry));
    				result = X4DocumentFactory.createX4Document(ret);
    			}
    		} catch (Exception e) {
    			// The stream is dropped from the context before closing, so the next call starts
    			// over instead of reusing a broken stream.
    			ProcessContext.remove(key);
    			try {
    				zi.close();
    			} catch (IOException ignored) {
    				// already failing, nothing more to do
    			}
                return setErrorStatusAndDocumentError("Some Problems during Unzipping");
    		}
    	} else {
    		LOGGER.error("Context > {} < points to something that is not a ZipInputStream", key);
    		status.setError();
    		result = null;
    	}
    	return result;
    }

    /**
     * Reads the current entry of zi to its end, so the caller must call this before the next
     * getNextEntry. Directories get only a name and an optional comment; files also get their
     * Base64 content as text and, when known, a size attribute.
     */
    private Element elementFromZipEntry(ZipInputStream zi, ZipEntry entry) throws IOException {
        Element file = null;
        if (entry.isDirectory()) {
            file = DocumentFactory.getInstance().createElement(DIRECTORY_ELEMENT_TYPE);
        } else {
            file = DocumentFactory.getInstance().createElement(FILE_ELEMENT_TYPE);
            // getSize is -1 when the local header does not carry the size, as with entries written
            // using a data descriptor, so the attribute is then omitted.
            if (entry.getSize() != -1) file.addAttribute("size", Long.toString(entry.getSize()));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[BUFFER_SIZE];
            int i = 0;
            // read returns -1 at the end of the current entry, not of the whole archive.
            while ((i = zi.read(buf)) != -1) {
                baos.write(buf, 0, i);
            }
            byte[] encoded = Base64.encodeBase64(baos.toByteArray());
            // Base64 output contains only ASCII characters, so decoding it as US-ASCII loses
            // nothing.
            file.addText(new String(encoded, StandardCharsets.US_ASCII));
        }
        file.addAttribute("name", entry.getName());
        if (entry.getComment() != null) file.addAttribute("comment", entry.getComment());
        return file;
    }

    /**
     * Only File and Directory elements directly under the root are used; other nodes and nested
     * elements are ignored. The name attributes in the input document are rewritten to the names
     * actually used.
     */
    @AdapterOperation(name = "Zip")
    public X4Document doZip(final X4Document input) {
        manageDeprecatedMessageDisplay();
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Files and directories are tracked in separate collections, so a file and a directory may
        // share a name.
        HashMap<String, Integer> uniqueFileNamesWithFrequency = new HashMap<>();
        Set<String> directoryFileNameInventory = new HashSet<>();

        // Entry names are written with ZipOutputStream's default charset, UTF-8, not with the
        // configured encoding.
        try (ZipOutputStream zo = new ZipOutputStream(baos)) {
            Document doc = input.getAsDocument();
            Element root = doc.getRootElement();

            for (Iterator<Node> nodes = root.nodeIterator(); nodes.hasNext();) {
                Node node = nodes.next();
                if (node instanceof Element) {
                    Element element = (Element) node;
                    String name = element.getName();
                    if (FILE_ELEMENT_TYPE.equals(name)) {
                        String fileName = addSuffixIfFileNameIsDuplicated(uniqueFileNamesWithFrequency, getName(element));
                        element.addAttribute("name", fileName); // Add the corrected name in XML
                        ZipEntry entry = new ZipEntry(fileName);
                        addComment(element, entry);
                        // The trimmed text is the Base64 content; an empty element gives an empty
                        // entry.
                        String content = element.getTextTrim();
                        zo.putNextEntry(entry);
                        zo.write(Base64.decodeBase64(content.getBytes()));
                        zo.closeEntry();
                    }
                    if (DIRECTORY_ELEMENT_TYPE.equals(name)) {
                        String directoryName = getName(element);
                        if (!isDirectoryNameDuplicated(directoryFileNameInventory, directoryName)) {
                            element.addAttribute("name", directoryName); // Add the corrected name in XML
                            // The trailing slash is what marks the entry as a directory in the
                            // archive.
                            directoryName = directoryName.endsWith("/") ? directoryName : directoryName+"/";
                            ZipEntry entry = new ZipEntry(directoryName);
                            addComment(element, entry);
                            zo.putNextEntry(entry);
                            zo.closeEntry();
                        } else {
                            LOGGER.warn("Directory name > {} < duplicated, it will be not included in the ZIP file", directoryName);
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
        	return setErrorStatusAndDocumentError("Cannot Zip, since the encoding is not known.");
        } catch (Exception e) {
        	return setErrorStatusAndDocumentError("Some Problems during zipping");
        }
        // The archive bytes are taken only after try-with-resources has closed zo, which writes
        // the central directory; reading baos inside the block would give an incomplete archive.
        return X4DocumentFactory.createX4Document(baos.toByteArray(), null, "application/zip");
    }
    
    /**
     * Maps each name seen to how many suffixed copies were made. For three a.txt: the first stores
     * a.txt with 0 and is returned as is; the second bumps a.txt to 1 and retries with a (1).txt,
     * which is new; the third bumps it to 2 and yields a (2).txt. A name without a dot gets the
     * suffix at the end, as readme (1).
     */
    private String addSuffixIfFileNameIsDuplicated(HashMap<String, Integer> uniqueElementNamesWithFrequency, String fileName) {
        if (uniqueElementNamesWithFrequency.keySet().contains(fileName)) {
            int currentFileNameOccurrences = uniqueElementNamesWithFrequency.get(fileName) + 1;
            int fileNameSuffixStartIndex;
            if (fileName.contains(".")) {
                fileNameSuffixStartIndex = fileName.lastIndexOf('.');
            } else {
                fileNameSuffixStartIndex = fileName.length();
            }
            uniqueElementNamesWithFrequency.replace(fileName, currentFileNameOccurrences);
            // The recursive call checks the suffixed name too, so if a (1).txt was already used,
            // the new name becomes a (1) (1).txt.
            fileName = addSuffixIfFileNameIsDuplicated(uniqueElementNamesWithFrequency, fileName.substring(0, fileNameSuffixStartIndex) + " (" + currentFileNameOccurrences + ")" + fileName.substring(fileNameSuffixStartIndex));
        } else {
            uniqueElementNamesWithFrequency.put(fileName, 0);
        }
        return fileName;
    }

    private boolean isDirectoryNameDuplicated(Set<String> directoryFileNameInventory, String directoryName) {
        // Names are compared with a trailing slash, so docs and docs/ count as the same directory;
        // Set.add returns false for a name already present.
        return !directoryFileNameInventory.add(directoryName.endsWith("/") ? directoryName : directoryName+"/");
    }

    private void addComment(Element element, ZipEntry entry) {
        Attribute attrib = element.attribute("comment");
        if (attrib != null) entry.setComment(attrib.getText());
    }

    private String getName(Element element) {
        Attribute nameattrib = element.attribute("name");
        String name = null;
        if (nameattrib != null) name = nameattrib.getText();
        if (name == null || name.length() == 0) {
            // Only a missing or empty name attribute leads here; a name made only of whitespace is
            // kept as given.
            name = "unnamed" + unnamed; unnamed++;
            LOGGER.warn("entry with no name found, using > {} < for name",name);
        }
        return name;
    }

    private X4Document setErrorStatusAndDocumentError(String messageError) {
        LOGGER.error(messageError);
    	status.setError();
        // The error result carries the message as UTF-8 text rather than XML; the error status set
        // above is what marks the failure.
        return X4DocumentFactory.createX4Document(messageError, StandardCharsets.UTF_8.name(), null);
    }

    private static void manageDeprecatedMessageDisplay() {
        // compareAndSet lets exactly one caller switch the flag, so concurrent first calls still
        // log the warning only once.
        if (showDeprecatedMessage.compareAndSet(true, false)) {
            LOGGER.warn(DEPRECATED_MESSAGE);
        }
    }
}
