/*
 * Compresses or decompresses the raw bytes of an input document with gzip and returns the result
 * as an application/octet-stream document. Both operations copy the input through an 8192-byte
 * buffer into an in-memory byte array, so the whole result is held in memory. Failures never
 * throw. The status handed over in init is set to error, and the caller gets back either null for
 * missing input or a document holding the exception text, so callers must check the status rather
 * than the return value.
 */
package de.lanritro.integration.adapter;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
    displayName = "gzip Converter",
    category = "Compression",
    description = "Encodes and decodes using gzip compression.",
    configurationBeanClass = GZipAdapter.Configuration.class,	
    version="1.0.0"
)

public class GZipAdapter implements Adapter
{
	/**
	 * Assigned only in init, so init must run before any operation reaches an error path; a
	 * successful call leaves it unchanged.
	 */
	private Status status;
	
	private static final Logger LOGGER = LoggerFactory.getLogger( GZipAdapter.class );
	
	private final static ResourceBundle BUNDLE = ResourceBundle.getInstance( "de/lanritro/integration/general_bundle" );
	
	public static class Configuration
	{
	}
	
	public void cleanup() throws AdapterException
	{
		// not needed
	}

	/**
	 * The adapter has no settings, so there is no bean for the framework to fill.
	 */
	public Object getConfigurationBean()
	{
		return null;
	}

	public void init(final Status status, long actionId) throws AdapterException
	{
		this.status = status;
	}

	@AdapterOperation(name="Encode")
	public X4Document doEncode(final X4Document input)
	{
		X4Document output = null;
		
		final byte buffer[] = new byte[8192];
		
		if (null == input)
		{
			GZipAdapter.LOGGER.error( GZipAdapter.BUNDLE.getString("general_no_input") );

			this.status.setError();
			
			return null;
		}

		try
		{
			final InputStream in = input.getAsInputStream();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final GZIPOutputStream gout = new GZIPOutputStream(out);
			
			int length= 0;
			
			while( -1 != (length=in.read(buffer,0,8192)) )
			{
				gout.write(buffer,0,length);
			}
			// Closing finishes the deflate stream and writes the gzip trailer into out; taking the
			// bytes before this would give a truncated archive.
			gout.close();

			output = X4DocumentFactory.createX4Document( out.toByteArray(), null, "application/octet-stream");
			
			out.close();
			in.close();
		}
		catch (final Exception e)
		{
			LogHelper.generalError( e );
			
			this.status.setError();
			
			// The error result carries the exception text as a UTF-8 string instead of binary
			// data.
			return X4DocumentFactory.createX4Document( e.toString(), "UTF-8", null );
		}
		
		return output;
	}
	
	@AdapterOperation(name="Decode")
	public X4Document doDecode(final X4Document input)
	{
		X4Document output = null;
		
		final byte buffer[] = new byte[8192];
		
		if (null == input)
		{
			GZipAdapter.LOGGER.error( GZipAdapter.BUNDLE.getString("general_no_input") );

			this.status.setError();
			
			return null;
		}

		try
		{
			final InputStream in = input.getAsInputStream();
			// The gzip header is read here, so input that is not gzip data fails at this point
			// with an exception that lands in the catch below.
			final GZIPInputStream zipin = new GZIPInputStream(in);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();

			int length=0;
			
			while( -1 != (length=zipin.read(buffer,0,8192)) )
			{
				out.write(buffer,0,length);
			}
			// Also closes the input document's stream underneath it.
			zipin.close();
			out.close();

			output = X4DocumentFactory.createX4Document( out.toByteArray(), null, "application/octet-stream");
		}
		catch (final Exception e)
		{
			LogHelper.generalError( e );
			
			this.status.setError();
			
			return X4DocumentFactory.createX4Document( e.toString(), "UTF-8", null );
		}
		
		return output;
	}
}
