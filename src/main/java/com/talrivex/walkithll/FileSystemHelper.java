/*
 * Reads a raw resource, looked up by name, into a single string.
 */
package com.talrivex.walkithll;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileSystemHelper
{
	private Context m_context;
	
	public FileSystemHelper(Context context)
	{
		m_context = context;
	}
	
	public String readAssetFile(String file)
	{
		String output = "";
		// Looks the name up among the package's raw resources; an unknown name yields 0, and
		// openRawResource then throws Resources.NotFoundException.
		int identifier = m_context.getResources().getIdentifier(file, "raw", "com.talrivex.walkithll");

		InputStream inputStream = m_context.getResources().openRawResource(identifier);
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        
        try
		{			
			// readLine strips line endings and concat adds none back, so a file holding "a", a
			// newline and "b" reads as "ab".
			while((line = reader.readLine()) != null)
	        {
				output = output.concat(line);
	        }		       
			inputStream.close();
			reader.close();
		}
		catch (IOException e)
		{
			// On a read error the stack trace is printed and whatever text was read so far is
			// returned; the streams are closed only when reading finishes without error.
			e.printStackTrace();
		}
        return output;
	}
}
