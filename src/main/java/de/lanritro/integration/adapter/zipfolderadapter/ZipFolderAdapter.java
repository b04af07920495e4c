/*
 * Packs a file or a whole folder tree into an in-memory ZIP and returns it as an application/zip
 * document. doExecute takes the path from the configuration bean, or from the input XML when that
 * path is blank, and works out its parent folder. It hands both to recurseAdd, which walks
 * directories and passes each file to copyInputStream to be written as an entry named relative to
 * that parent. Any failure sets the status to error and returns the exception text instead.
 */
package de.lanritro.integration.adapter.zipfolderadapter;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
    displayName = "ZIP Folder Compression",
    category = "Compression",
    description = "Retrieves the path to the directory as input and ZIPs everything in it.",
    configurationBeanClass = ConfigurationBean.class, 
	version="1.0.0"
)

public class ZipFolderAdapter implements Adapter
{
	private static final Logger LOGGER = LoggerFactory.getLogger( ZipFolderAdapter.class );
	
	private static final String DEPRECATED_MESSAGE = "ZIP Folder Compression adapter is deprecated and will be removed in a future version. Use ZIP Converter adapter instead.";
	
	private static AtomicBoolean showDeprecatedMessage = new AtomicBoolean(true);
	
	private Status status;
	private ConfigurationBean confBean;

	@Override
	public void cleanup() throws AdapterException
	{
		// not needed
	}

	/**
	 * Each call replaces the stored bean with a new empty one, so doExecute sees only settings
	 * made on the bean from the latest call and falls into its error path if this was never
	 * called.
	 */
	public Object getConfigurationBean()
	{
		this.confBean = new ConfigurationBean();
		
		return this.confBean;
	}

	public void init(final Status status, long actionId) throws AdapterException
	{
		this.status = status;
	}

  	@AdapterOperation(name="Execute")
	public X4Document doExecute(final X4Document input)
	{
		manageDeprecatedMessageDisplay();
		String strZIPFolderPath = "";
		String strPureFolder = "";
		ZipOutputStream zipOut = null;
		try
		{
			if( ( this.confBean.getZipFolderPath() != null ) && ( this.confBean.getZipFolderPath().trim().length() > 0 ) )
			{
				// Pfad zu Ordner ueber configuration bean bereit gestellt
				strZIPFolderPath = this.confBean.getZipFolderPath();
			}
			else
			{
				Document dom4jdoc = input.getAsDocument();
				// Used only when the bean has no non-blank path; a missing node makes getText
				// fail, and the error document is returned.
				Node node = dom4jdoc.selectSingleNode("/X4/ZipFolderAdapter/zipfolderpath");
				strZIPFolderPath = node.getText();
			}		

			// Keeps the path up to and including whichever of '/' and the platform separator comes
			// last. For example, /data/in/reports gives /data/in/, and C:\data\reports on Windows
			// gives C:\data\. With no separator the result is empty, which later resolves to the
			// working directory.
			if( strZIPFolderPath.lastIndexOf('/') >= strZIPFolderPath.lastIndexOf(File.separator) )
			{
				// last separator in the path is '/'
				strPureFolder = strZIPFolderPath.substring(0,strZIPFolderPath.lastIndexOf('/') + 1);
			}
			else
			{
				// last separator in the path is the platform separator
				strPureFolder = strZIPFolderPath.substring(0,strZIPFolderPath.lastIndexOf(File.separator) + 1);				
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			zipOut = new ZipOutputStream( out ); 
			
			// The parent folder is made absolute so its length can be cut off the front of each
			// file's absolute path.
			recurseAdd( zipOut, new File(strZIPFolderPath), (new File(strPureFolder)).getAbsolutePath() );
		
			// Closing writes the ZIP central directory into out, which must happen before its
			// bytes are taken.
			zipOut.close();		
			out.close();

			ByteArrayInputStream is = new ByteArrayInputStream( out.toByteArray() );

			return X4DocumentFactory.createX4Document( is, null, "application/zip");
		}
		catch (final Exception e)
		{
			LogHelper.generalError( e );
			
			this.status.setError();
			
			return X4DocumentFactory.createX4Document( e.toString(), "UTF-8", null );
		}
	}

  	private void recurseAdd( ZipOutputStream out, File base, String pureFolderPath ) throws Exception
  	{
		File fl = base;
	    // list returns null when base is not a directory, so a single file path becomes one entry;
	    // empty directories add no entries.
	    String [] files = base.list();

		if( files != null )
		{
			for (String file : files) {
				fl = new File(base, file);
				if (fl.isDirectory()) {
					recurseAdd(out, fl, pureFolderPath);
				}
				else {
					copyInputStream(out, fl, pureFolderPath);
				}
			}
		}
		else
		{
			copyInputStream(out, fl, pureFolderPath);
		}
	}

  	private void copyInputStream( ZipOutputStream out, File file, String pureFolderPath) throws IOException
	{
		try (FileInputStream in = new FileInputStream( file ))
		{
			int len;
			byte[] buffer = new byte[8192];
			// Cuts the parent folder plus one separator, e.g. /data/in/reports/a.txt with parent
			// /data/in gives reports/a.txt; the extra character is kept only when the parent
			// already ends with a separator, as a filesystem root does.
			String zipEntryName = file.getAbsolutePath().substring( pureFolderPath.length() + (pureFolderPath.endsWith(File.separator) ? 0 : 1) );
			ZipEntry entry = new ZipEntry( zipEntryName );
			entry.setMethod( ZipEntry.DEFLATED );

			out.putNextEntry( entry );

			while ((len = in.read(buffer)) >= 0) 
			{
				out.write(buffer, 0, len);
			}

			out.closeEntry();
		}
	}
  	
	private static void manageDeprecatedMessageDisplay() {
		if(showDeprecatedMessage.compareAndSet(true, false)) {
			LOGGER.warn(DEPRECATED_MESSAGE);
		}
	}
}
