/*
 * Holds the adapter's file-name encoding setting, which ZipInMemory reads when it opens ZIP input
 * streams to decode entry names.
 */
package de.lanritro.integration.adapter.zipinmemory;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public class ConfigurationBean {

	@AdapterParameter(
			description = "Encoding used for file names (Default: CP850) (empty means UTF-8)",
			displayName = "encoding",
			optional = true,
			dataType = AdapterParameterDataType.STRING,
			defaultValue = "CP850")
	private String encoding;

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	
	public String getEncoding() {
		// A null or blank value is replaced by utf-8 and stored back in the field, so later calls
		// return utf-8 without checking again.
		if(null == encoding || "".equals(encoding.trim())) {
			encoding = "utf-8";
		}
		return encoding;
	}


}
