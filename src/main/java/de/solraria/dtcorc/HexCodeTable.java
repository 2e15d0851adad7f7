/*
 * Turns hex-encoded response data into text through a table of code-to-character entries loaded
 * from an asset; loadCodeTable must fill codeTable before decodeText can map any codes.
 */
package de.solraria.dtcorc;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TreeMap;

public class HexCodeTable
{
	protected TreeMap<Integer, String> codeTable = new TreeMap<Integer, String>();
	
	public String decodeText(String data)
	{
		int bytePos = 0;
		String text = "";
		// Data under 500 characters yields null; otherwise characters 246 to 373, 128 in all, are
		// read as 32 four-digit hex codes.
		if (data.length() >= 500)
		{
			data = data.subSequence(246, 374).toString();
			while (bytePos < 128)
			{
				String code = data.subSequence(bytePos, bytePos + 4).toString();
				// These two codes become a space without a table lookup; every other code is
				// parsed as hex and looked up in codeTable.
				if(code.equals("0120") || code.equals("0020"))
				{
					text += " ";
				}
				else
				{
					int hexValue = Integer.parseInt(code, 16);
					text += this.codeTable.get(hexValue);
				}
				
				bytePos += 4;
			}
		}
		else
		{
			text = null;
		}
		
		return text;
	}
	
	/* Loads the hex code table from an asset file.
	 */
	public boolean loadCodeTable(AssetManager manager, String assetName)
	{
		boolean result = true;
		
		try
		{
			InputStream is = manager.open(assetName);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			String codeStr;
			
			while ((line = br.readLine()) != null)
			{
				if (line.length() != 0)
				{
					// Each non-empty line holds a four-digit hex code, one separator character,
					// then a hex code point with spaces and tabs ignored; the entry maps the code
					// to the string of that code point, and a later line with the same code
					// replaces an earlier one.
					codeStr = new String(line.substring(0, 4));
					String valueStr = new String(line.substring(codeStr.length() + 1)).replaceAll(" ", "").replaceAll("\t", "");
					int[] codePoint = { Integer.parseInt(valueStr, 16) };
					int code = Integer.parseInt(codeStr, 16);
					String symbol = new String(codePoint, 0, 1);
					this.codeTable.put(code, symbol);
				}
			}

			br.close();
		}
		catch (IOException | NumberFormatException e)
		{
			Log.getStackTraceString(e);
			// Any failure, such as a short line or non-hex text, makes the method return false,
			// while entries read before it stay in the table.
			result = false;
		}
		catch (Exception e)
		{
			Log.getStackTraceString(e);
			result = false;
		}

		return result;
	}
}
