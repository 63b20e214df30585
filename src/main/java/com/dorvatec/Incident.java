package com.dorvatec;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for store all information about an occurred incident. Method call called by public methods of the
 * {@link DorvaTec} class
 *
 */
public class Incident {

	/**
	 * Called on the crashing thread before sending; a thrown exception counts as returning true.
	 */
	public static interface IncidentListener{
		/**
		 * 
		 * This method is called every time an unhandled exception occurs.
		 * If the implementation of this method returns true, then the incident will be sent on the server of app bug tracker.
		 * 
		 * If this method crashes, the incident will be sent 
		 * 
		 * @param incident Object filled with data relating to the incident
		 * @return true if the incident is to be sent on the server, false otherwise
		 */
		public abstract boolean incidentOccurred(Incident incident);
	}
	
	/**
	 * Dictionary key value pairs where the attributes are stored because they are relevant to the
	 * incident, the key is the name of the attribute, and value is the contents of the attribute
	 */
	Map<String,String> incidentData = new HashMap<String,String>();
	
	/**
	 * Exception impact in application
	 */
	private Throwable exception = null;
	
	/**
	 * Set the throwable impact in context application
	 */
	void setException(Throwable exception) {
		this.exception = exception;
	}
	
	/**
	 * Return the exception that occurred.
	 * @return The exception that occurred
	 */
	public Throwable getException(){
		return this.exception;
	}
	
	/**
	 * Insert a new row into the Dictionary key-value pair. 
	 * 
	 * @param name  key value to be added to dictionary
	 * @param value value corresponding to the key
	 */
	void addIncidentData(String name, String value){
		incidentData.put(name, value);
	}
	
	/**
	 * Gets the value of the dictionary entry associated with that key
	 * 
	 * @param key Find the value associated with the key
	 */
	String getIncidentData(String key){
		return incidentData.get(key);
	}
	
	/**
	 * Adds custom data. These data are store into the __ABT_CUSTOM_DATA_ prefix.
	 * @param key The key to associate to the custom data
	 * @param value The custom data
	 */
	public void addCustomData(String key, String value){
		// The prefix keeps caller keys apart from the core keys, so custom data cannot overwrite
		// those.
		incidentData.put(DorvaTecConst.ABT_CUSTOM_DATA+key, value);
	}
	
	/**
	 * Add a Bundle data to the Dictionary
	 * 
	 * <pre>
	 * <i>Example of use</i> : 
	 *
	 *  Bundle bundle = new Bundle();
	 *  
	 *  bundle.putString("fruitName","melon");
	 *  bundle.putInt("fruitPrice",1);
	 *  
	 *  dorvaTec.addCustomData("newFruit", bundle);
	 *  // The "__ABT_CUSTOM_DATA_newFruit" key contains fruitName=melon\nfruitPrice=1
	 * </pre>
	 * The data relating to the bundle will be associated with the key with the prefix __ABT_CUSTOM_DATA_ <br/>
	 * 
	 * <b>N.B.</b> The function overwrites an existing data.
	 * 
	 * @param key Key name that identifies the dataset that we want to add to the dictionary
	 * @param bundle Dataset that we want to add to the Dictionary relative to the tag key
	 */
	public void addCustomData(String key, Bundle bundle){
		StringBuilder data = new StringBuilder("");
		for (String s: bundle.keySet()){
			Object val = bundle.get(s);
			
			if (val == null)
				continue;
			
			// Each pair ends in a newline and the final trim removes the last one, e.g.
			// fruitName=melon\nfruitPrice=1.
			data.append(s+"="+val.toString()+"\n");
		}
		
		incidentData.put(DorvaTecConst.ABT_CUSTOM_DATA+key, data.toString().trim());
	}
	
	/**
	 * Insert in the dictionary data from a Map.
	 * 
	 * <pre>
	 * <i>Example of use:</i>
	 * 
	 *  Map&lt;String, String&gt; map  = new HashMap&lt;String, String&gt;();
	 *  
	 *  map.put("fruitName","melon");
	 *  map.put("fruitPrice","10");
	 *  dorvaTec.addCustomData("newFruit", map);
	 *  
	 *  // The "__ABT_CUSTOM_DATA_newFruit" key contains fruitName=melon\nfruitPrice=10
	 * </pre>
	 */
	public void addCustomData(String key, Map<String, String> data){
		// An empty or null map leaves any earlier value for this key untouched, unlike the Bundle
		// and preferences versions, which store an empty string.
		if (data == null || data.size() == 0)  return;
		 
		StringBuilder sb = new StringBuilder("");
		for (String name : data.keySet())
			sb.append(name+"="+data.get(name)+"\n");
		
		// Delegates to the String overload, which applies the prefix, so it must not be added
		// here.
		addCustomData(key, sb.toString().trim());
	}
	
	/**
	 * Inserts into the dictionary entry relating to the specified preference and data associated with the value
	 * 
	 * @param key Dictionary key which is associated with the data relating to the shared preferences
	 * @param pref Instance of the preferences from which to extract the data
	 */
	public void addCustomData(String key, SharedPreferences pref){
		
		StringBuilder data = new StringBuilder("");
		Map<String,?> map = pref.getAll();
		
		for (String s: map.keySet()){
			try{
				Object val = map.get(s);
				if (val == null)
					continue;
				
				data.append(s+"="+val.toString()+"\n");
			}catch (Exception e){
			}
		}
		
		incidentData.put(DorvaTecConst.ABT_CUSTOM_DATA+key, data.toString().trim());
	}
	
	/**
	 * Returns the value associated with the key name of the data supplied
	 * 
	 * @param name Key name from which to retrieve the associated data in the dictionary
	 * @return The data associated with the key supplied, if the operation fails, the value returned is null 
	 */
	public String getCustomData(String name){
		String s = incidentData.get(DorvaTecConst.ABT_CUSTOM_DATA+name);
		// Both branches return s; a missing key yields null.
		if (s == null) return null;
		else return s;
	}
	
	/**
	 * Gives back the stacktrace associated to an exception or {@link Throwable}, followed by the stack traces of its causes
	 * 
	 * @param t Exception (or {@link Throwable}) from which to retrieve the stack trace 
	 * @return The stack trace of the exception (or {@link Throwable})
	 */
	static String getStackTrace(Throwable t) {
		Writer result = new StringWriter();
		
		PrintWriter printWriter = new PrintWriter(result);
			
		Throwable throwable= t;
		
		// printStackTrace already prints "Caused by" sections, so walking the causes repeats each
		// cause's trace once more per level.
		while(throwable!= null){
			throwable.printStackTrace(printWriter);
			throwable= throwable.getCause();
		}
		
		String stacktraceAsString = result.toString();
		printWriter.close();
	
		return stacktraceAsString;
	}
	
	/**
     * Gives back the location (the text between the round brackets) of the first "at" row of the stack trace of the exception (or {@link Throwable})
     * 
     * @param t Exception (or {@link Throwable}) from which to retrieve the first row of the stack trace
     * @return The location of the first stack trace row, or null if the stack trace has no such row 
     */
	static String getExceptionLine(Throwable t) throws Exception {
		
		// genero la stack trace
		StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    t.printStackTrace(pw);
	    String stackTrace = sw.toString();
	    
	    // leggo riga per riga
	    BufferedReader br = new BufferedReader(new StringReader(stackTrace));
	    String line;
	    while ((line = br.readLine()) != null) {
	        line = line.trim();
	        	        
	        // Only the first frame is used; its text inside the last parentheses is taken, e.g.
	        // "at a.B.c(B.java:12)" gives "B.java:12".
	        if (line.startsWith("at ")){
	        	line = line.substring(3).trim();
	        	
	        	// ora mi fermo alla parentesi aperta and excluding the last round brackets
	        	int p = line.lastIndexOf("(");
	        	// Assumes the frame ends with ")"; if no "(" is present, p is -1 and the substring
	        	// starts at 0.
	        	String javaClassLine = line.substring(p+1, line.length()-1);
	        	
	        	return javaClassLine;

	        }
	        
	    }

		// Reached when the trace has no frame line, e.g. an empty stack trace.
		return null;
	}
	
}
