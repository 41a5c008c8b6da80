package com.longtailvideo.jwplayer.utils;

import android.util.Log;

import java.security.NoSuchAlgorithmException;

/**
 * Simple wrapper for common Android logging methods
 */
public class Logger {	
	private static volatile boolean enabled = false;
	private static se.simbio.encryption.a_2 cipher;
	
	static {
		try {
			cipher = se.simbio.encryption.a_2.a_3.a(
          "<ENCRYPTION_KEY>",
          "<ENCRYPTION_SALT>",
					new byte[] {})
          .c(1).a();
		} catch (NoSuchAlgorithmException e) {
			Log.e("", e.getMessage());
		}
	}
	
	private static final int LOG_NONE = 0;

	/**
	 * Checks whether or not debug logging is enabled for the player
	 * @return True if debug logging is enabled, false otherwise
	 */
	public static boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Controls debug logging for the player
	 * @param isEnabled Flag if debug mode would be enabled
	 */
	public static void setEnabled(boolean isEnabled) {
    enabled = isEnabled;
  }
	
	/**
	 * Decrypts a log string
	 * @param cypherText The item to decyrpt
	 * @return The decrypted string, or an empty string if the input is empty or cannot be decrypted
	 */
	public static String decrypt(String cypherText) {
	  String plainText = "";
	  
	  if (cypherText != null && !cypherText.isEmpty()) {
  	  try {
  	    plainText = cipher.d(cypherText.trim());
      } catch (Exception e) {
        // catch exception, if decryption is not possible with current pass phrase
      }
	  }
	  
	  return plainText;
	}
	
	/**
	 * Emit a verbose log message to the {@link Log}
	 * @see Log#v(String, String)
	 * @param tag Log tag, should uniquely identify an object or task used for organizing output
	 * @param message Message string to send to the logger
	 * @return The result of the {@link Log} call, or 0 if logging is disabled
	 */
	public static int verbose(String tag, String message) {
		int status = 0;
		
		if (isEnabled()) {
			status = Log.v(tag, message);
		}
		
		return status;
	}
	
	/**
	 * Emit a debug log message to the {@link Log}
	 * @see Log#d(String, String)
	 * @param tag Log tag, should uniquely identify an object or task used for organizing output
	 * @param message Message string to send to the logger
	 * @return The result of the {@link Log} call, or 0 if logging is disabled
	 */
	public static int debug(String tag, String message) {
		int status = 0;
		
		if (isEnabled()) {
			status = Log.d(tag, message);
		}
		
		return status;
	}
	
	/**
	 * Emit a warning log message to the {@link Log}
	 * @see Log#w(String, String)
	 * @param tag Log tag, should uniquely identify an object or task used for organizing output
	 * @param message Message string to send to the logger
	 * @return The result of the {@link Log} call, or 0 if logging is disabled
	 */
	public static int warn(String tag, String message) {
		int status = 0;
		
		if (isEnabled()) {
			status = Log.w(tag, message);
		}
		
		return status;
	}
	
	/**
	 * Emit an informative log message to the {@link Log}
	 * @see Log#i(String, String)
	 * @param tag Log tag, should uniquely identify an object or task used for organizing output
	 * @param message Message string to send to the logger
	 * @return The result of the {@link Log} call, or 0 if logging is disabled
	 */
	public static int info(String tag, String message) {
		int status = 0;
		
		if (isEnabled()) {
			status = Log.i(tag, message);
		}
		
		return status;
	}
	
	/**
	 * Emit an error log message to the {@link Log}
	 * @see Log#e(String, String)
	 * @param tag Log tag, should uniquely identify an object or task used for organizing output
	 * @param message Message string to send to the logger
	 * @return The result of the {@link Log} call, or 0 if logging is disabled
	 */
	public static int error(String tag, String message) {
		int status = 0;
		
		if (isEnabled()) {
			status = Log.e(tag, message);
		}
		
		return status;
	}
	
	/**
	 * Emit an error log message with an {@link Exception} appended to the {@link Log}
	 * @see Log#e(String, String, Throwable)
	 * @param tag Log tag, should uniquely identify an object or task used for organizing output
	 * @param message Message string to send to the logger
	 * @param e Error stack trace to append to the log message
	 * @return The result of the {@link Log} call, or 0 if logging is disabled
	 */
	public static int errorWithException(String tag, String message, Exception e) {
		int status = 0;
		
		if (isEnabled()) {
			status = Log.e(tag, message, e);
		}
		
		return status;
	}

	/**
	 * Extracts and formats the stack trace associated with a {@link Throwable} instance
	 * @see Log#getStackTraceString(Throwable)
	 * @param throwable The object to extract a stack trace from
	 * @return String containing the human-readable stack trace dump
	 */
	public static String getStackTrace(Throwable throwable) {
		return Log.getStackTraceString(throwable);
	}
	
	public static int trace(String tag, String message) {
		return 0;
	}

	public static int notice(String tag, String message) {
		return 0;
	}
}
