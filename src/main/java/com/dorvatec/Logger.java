package com.dorvatec;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Small helper class that provide a simple mechanism for create a log the log.<br>
 * This logger class save internally the latest log messages, which are added to the
 * incident when an error occurs.<br> 
 * All messages that will be written in the log the buffer before the error occurrence are 
 * also sent to the server to make easier identify the cause of the problem.
 * 
 */
public class Logger {

	/** Logger level used to describe the event logged. This levels order is important*/
	public static enum LoggerLevel{TRACE,DEBUG, INFO, WARN, ERROR};
	
	/** Current level used to filter out the output of the logger */
	private static LoggerLevel currentLevel = LoggerLevel.INFO;

	/** Used for ensuring that there is a different ordering of the logs */
	private static int internalCounter = 0;
	
	/** Default log tag */
	private static String LOG_TAG=DorvaTecConst.LOG_TAG;
	
	/** Simple date format to use in the log */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
	
	/** Queue dimension */
	private static int QUEUE_SIZE = 50;
	
	/** Message queue list  */
	private static List<String > msgQueue = new LinkedList<String>();
	
	/**
	 * Set the logger level 
	 * @param newLevel the new level to be set
	 */
	public static void setLevel(LoggerLevel newLevel){
		Logger.trace("Setting LoggerLevel to " + newLevel);
		currentLevel  = newLevel;
	}
	
	/**
	 * Return true if the current logger level is set to TRACE
	 * @return true if the current level is TRACE
	 */
	public static boolean isTraceMode(){
		return (currentLevel == LoggerLevel.TRACE);
	}

	/**
	 * Returns all saved messages in the log
	 */
	public static synchronized String getLatestMessages(){
		StringBuilder sb = new StringBuilder();
		
		for ( String msg : msgQueue)
			sb.append(msg);
		
		return sb.toString();
	}
	
	/**
	 * Set the dimension in term of number of messages of the internal buffer use for
	 * save all messages before an error occurrence.  
	 * @param n Number of message to save
	 */
	public static void setQueueSize(int n){
		QUEUE_SIZE = n;
	}
	
	/**
	 * Set the tag name used when a log message is write. 
	 * @param tag the log tag
	 */
	public static void setTagName(String tag){
		LOG_TAG = tag;
	}
	
	/**
	 * Returns the Logger current level 
	 * 
	 * @return {@link LoggerLevel}
	 */
	public static LoggerLevel getLoggerLevel(){
		return Logger.currentLevel;
	}
	
	/**
	 * Write a trace log message. A trace message is used for internal use.
	 * It occurs when an internal debug or trace code is required.
	 * @param msg the message
	 * @param params the parameters of the message
	 */
	public static void trace(String msg, Object... params){
		doLog(LoggerLevel.TRACE, msg, params);
	}
	
	/**
	 * Write a debug message. A debug message is used when a state in the code recognized
	 * as useful information about a state change.
	 * @param msg the message
	 * @param params the parameters of the message
	 */
	public static void debug(String msg, Object... params){
		doLog(LoggerLevel.DEBUG, msg, params);
	}
	
	/**
	 * Write an information log message.  An information message is used when a state
	 * about a new stage in the elaboration is reached
	 * @param msg the message
	 * @param params the parameters of the message
	 */
	public static void info(String msg, Object... params){
		doLog(LoggerLevel.INFO, msg, params);
	}
	
	/**
	 * Write a warning log message. A warning message is used when a state
	 * in program is not properly recognized but it is possible to continue the
	 * elaboration 
	 * @param msg the message
	 * @param params the parameters of the message
	 */
	public static void warn(String msg, Object... params){
		doLog(LoggerLevel.WARN, msg, params);
	}
	
	/**
	 * Write an error log message. An error message is used when a state
	 * in program is not properly recognized and it is not possible to continue the
	 * elaboration 
	 * @param msg the message
	 * @param params the parameters of the message
	 */
	public static void error(String msg, Object... params){
		doLog(LoggerLevel.ERROR, msg, params);
	}

	/**
	 * Write the log only if the level parameter is upper or equals to the Logger level set 
	 * by using {@link Logger#setLevel(com.dorvatec.Logger.LoggerLevel)}
	 * @param level the log level
	 * @param msg the log message
	 * @param params  the parameters of the message 
	 */
	private static synchronized void doLog(LoggerLevel level, String msg, Object... params){
		try{
			// Relies on the enum order TRACE to ERROR; reordering the constants changes which
			// messages pass the filter.
			if (level == null || level.ordinal() < currentLevel.ordinal())
				return;
			
			String s = msg;
			
			try{
				if (params != null && params.length > 0)
					s = String.format(msg, params);
			}catch (Exception ex){
				// the put the message as it is
				s = msg;
			}
			
			switch (level){
				case TRACE: 
							Log.d(LOG_TAG, "[TRACE] - " + s);
							break;
				case DEBUG: 
							Log.d(LOG_TAG, s);
							break;
				case INFO:
							Log.i(LOG_TAG, s);
							break;
				case WARN:
							Log.w(LOG_TAG, s);
							break;
				case ERROR:
							Log.e(LOG_TAG, s);
							break;
			}
			
			// Messages are printed before initialization but only buffered after it, so early
			// messages never reach an incident.
			if (!DorvaTec.isInitialized()) return;
			
			// TRACE is the lowest ordinal, so only trace messages are skipped here.
			if (level.ordinal() <= LoggerLevel.TRACE.ordinal()) return;
			
			// store only non-trace messages
			StringBuilder row = new StringBuilder(sdf.format(new Date()));
			
			row.append(".00");
			// The counter is appended after ".00" without padding, e.g. counter 7 gives ".007" and
			// 123 gives ".00123"; it separates rows written within the same second.
			row.append(internalCounter++);
			
			row.append(" : [");
			row.append(level.toString());
			row.append("] - ");
			
			row.append(s);
			row.append("\n");
			
			// Newest first: getLatestMessages returns the most recent message at the top.
			msgQueue.add(0, row.toString());
		}catch (Exception ex){
			Log.e(LOG_TAG, "Exception in DorvaTec.doLog() : " + ex.getMessage());
			Log.e(LOG_TAG, "The message was: " + msg);
			return;
		}
		try{
			// drop the oldest messages (at the end of the queue)
			if (msgQueue.size() > QUEUE_SIZE)
				msgQueue.remove(msgQueue.size() - 1);
			
			// Two removals per call let the queue shrink back by one step after setQueueSize
			// lowers the limit; one new message can still leave it over the limit.
			if (msgQueue.size() > QUEUE_SIZE)
				msgQueue.remove(msgQueue.size() - 1);
		}catch (Exception ex){
			
		}
	}
}
