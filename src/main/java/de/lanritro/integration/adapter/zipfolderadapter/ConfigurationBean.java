/*
 * Holds the optional folder path for ZipFolderAdapter; when it is null or blank, the adapter reads
 * the path from its input document instead.
 */
package de.lanritro.integration.adapter.zipfolderadapter;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public class ConfigurationBean
{
	@AdapterParameter(
			dataType = AdapterParameterDataType.STRING,
			displayName = "zipFolderPath",
			description = "Path to folder for compression",
			optional = true
	)
	private String zipFolderPath;

	public String getZipFolderPath() {
		return zipFolderPath;
	}

	public void setZipFolderPath(String zipFolderPath) {
		this.zipFolderPath = zipFolderPath;
	}

}
