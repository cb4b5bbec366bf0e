package dorbevo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

import dorbevo.application.ApplicationConstants;
import dorbevo.vmware.AppContext;

/**
 * Utility class for vCenter server constants and methods.
 */
public class VCenterServerUtilities {
	/**
	 * Logger instance.
	 */
	private static final Logger LOGGER = Logger.getLogger(VCenterServerUtilities.class);

	/**
	 * Error message.
	 */
	private static final String ERROR_MESSAGE = "Error Message: ";

	/**
	 * This method is responsible to update the property file for vcenter details.
	 * @param vcenterIP vCenter server IP.
	 * @param username vCenter server username.
	 * @param password vCenter server password.
	 * @param portNumber UI plugin is running on this port.
	 * @param version DorbeVo version.
	 */
	public void updatevCenterServerPropertiesFile(final String vcenterIP, final String username, final String password,
			final String portNumber, final String version) {
		final String methodName = "updatevCenterServerPropertiesFile";
		LOGGER.debug("updatevCenterServerPropertiesFile START");
		
		Properties properties = new Properties();
		try (InputStream in = (VCenterServerUtilities.class).getResourceAsStream("/vCenterServerProperties.properties")) {
			// The bundled template is the starting point, so keys not set below keep their
			// template values. A load failure is only logged, and the file then holds just the
			// keys set here.
			properties.load(in);
		} catch (IOException ex) {
			LOGGER.error("updatevCenterServerPropertiesFile" + ERROR_MESSAGE + ex.getMessage());
		}

		// Properties rejects null values, so none of the arguments may be null.
		properties.setProperty("application.port.number", portNumber);
		properties.setProperty("vCenterServerIp", vcenterIP);
		properties.setProperty("vCenterServerUsername", username);
		properties.setProperty("plugin.version", version);

		try {
			// If encryption fails, the password key keeps its template value or stays absent, and
			// the file is still written.
			properties.setProperty("vCenterServerPassword", AesUtil.encrypt(password));
		} catch (Exception ex) {
			LOGGER.error(String.format("%s %s %s", methodName, ERROR_MESSAGE, ex.getMessage()));
		}

		try {
			LOGGER.debug("updatevCenterServerPropertiesFile writing the properties in new file...");
			// This overwrites the file at PLUGIN_CONFIG_FILE_PATH, not the classpath template.
			// AppContext reads that path, so the reload must come after the write.
			try (OutputStream out = Files.newOutputStream(Paths.get(ApplicationConstants.PLUGIN_CONFIG_FILE_PATH))) {
				properties.store(out, null);
			}
			LOGGER.debug("updatevCenterServerPropertiesFile properties written in new file.");
			AppContext.reloadAppContext();
			LOGGER.debug("updatevCenterServerPropertiesFile properties updated in AppContext");
		} catch (IOException ex) {
			LOGGER.error(String.format("%s %s %s %s", methodName, ERROR_MESSAGE, ex.getMessage(), ex.toString()));
			LOGGER.error("Exception details:", ex);
			LOGGER.error("That is all");
		}
		LOGGER.debug("updatevCenterServerPropertiesFile END");

	}
	
	/**
	 * This is responsible to convert hexadecimal to decimal.
	 * @param hexNumber String representation of hexadecimal number.
	 * @return Decimal representation of hexadecimal.
	 */
	public static String hex2Dec(final String hexNumber) {
		// Colons are stripped first, e.g. "0A:1F" becomes "0A1F" = 10*256 + 1*16 + 15 = 2591. An
		// empty string gives "0".
		String hex = hexNumber.replaceAll(":", "").toUpperCase(Locale.ENGLISH);
		int length = hex.length(), d = 0, power = 0;
		long decimal = 0L;
		String hexDigits = "0123456789ABCDEF";
		for (int i = length - 1; i >= 0; i--, power++) {
			char currentDigit = hex.charAt(i);
		    d = hexDigits.indexOf(currentDigit);
		    decimal += d * (long) Math.pow(16, power);
		}
		return decimal + "";
	}

	/**
	 * This is responsible to convert decimal to hexadecimal.
	 * @param decNumber Decimal representation of hexadecimal number to be converted.
	 * @return String representation of hexadecimal.
	 */
	public static String dec2Hex(final long decNumber) {
		char[] hex = {'0','1','2','3','4','5','6','7',
			      '8','9','A','B','C','D','E','F'};
		String hexNumber = "";
		// Zero or a negative input yields an empty string, and no leading zeros are kept: 2591
		// gives "A1F".
		for (long dec = decNumber; dec > 0; dec /= 16) {
			int remainder = (int) (dec % 16);
			hexNumber = hex[remainder] + hexNumber;
		}
		return hexNumber;
	}

	/**
	 * Converts the bytes size to kb, mb, gb.
	 * @param bytes Bytes in long.
	 * @param blocksSize Size of block in blocksize of 512 bytes or 4096 bytes (4Kn).
	 * @return String representation of the size in bytes, kb, mb or gb.
	 */
	public static String getSizeToDsiplay(final long bytes, final int blocksSize) {
		String displaySize = null;
		// The first argument is multiplied by the block size, so it is a block count: 2,097,152
		// blocks of 512 bytes give "1 GB".
		double size = (double)bytes * (double)blocksSize;
		//a size of zero is shown in GB.
		if (size == 0) {
			return "0 GB";
		}
		
		double b = size;
		double k = size / 1024;
		double m = size / 1024 / 1024;
		double g = size / 1024 / 1024 / 1024;
		DecimalFormat twoDecimals = new DecimalFormat("0.00");
		DecimalFormat noDecimals = new DecimalFormat("0");

		// GB uses >= but MB and KB use >, so exactly 1,048,576 bytes shows "1024 KB" and exactly
		// 1024 bytes shows "1024 B".
		if (g >= 1) {
			// Two decimals appear only when there is a fraction: 1.5 gives "1.50 GB" and 2.0 gives
			// "2 GB". DecimalFormat uses the default locale's separator.
			displaySize = isDouble(g) ? twoDecimals.format(g).concat(" GB") : noDecimals.format(g).concat(" GB");
		} else if (m > 1) {
			displaySize = isDouble(m) ? twoDecimals.format(m).concat(" MB") : noDecimals.format(m).concat(" MB");
		} else if (k > 1) {
			displaySize = isDouble(k) ? twoDecimals.format(k).concat(" KB") : noDecimals.format(k).concat(" KB");
		} else {
			displaySize = isDouble(b) ? twoDecimals.format(b).concat(" B") : noDecimals.format(b).concat(" B");
		}

		return displaySize;
	}
	
	/**
	 * Check if giving number is decimal.
	 * @param size decimal number.
	 * @return true if giving number is decimal , false otherwise.
	 */
	public static boolean isDouble(final double size) {
		// This is the fractional part: 2.25 % 1 is 0.25, so the result is true, while 3.0 gives
		// false.
		double remainder = size % 1;
		return (remainder != 0) ? true : false;

	}
	
	/**
	 * Gives next SAS identifier.
	 * @param hexIndentifierWWN WWN in hexadecimal.
	 * @return Next SAS identifier to hexadecimal.
	 */
	public static String getNextSASIdentifier(final String hexIndentifierWWN) {
		//convert hex to decimal
		Long decimal = Long.parseLong(hex2Dec(hexIndentifierWWN));
		
		//increment
		decimal++;
		
		//revert back to hex decimal
		return dec2Hex(decimal).toLowerCase(Locale.ENGLISH);
	}
}
