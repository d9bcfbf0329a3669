/*
 * Holds the Context given to its constructor and defines no other behavior.
 */
package com.talrivex.walkithll;

import android.content.Context;

public class DatabaseHelper
{
	private Context m_context; 
	
	public DatabaseHelper(Context context)
	{	  
		m_context = context;
	}
}
