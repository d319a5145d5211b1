package com.sylefen.embeddedagent;

import android.content.Context;
import android.util.Log;

import java.lang.Thread.UncaughtExceptionHandler;

class AgentUncaughtExceptionHandler implements UncaughtExceptionHandler {

	UncaughtExceptionHandler superHandler = null;
	Context context;
	
	public AgentUncaughtExceptionHandler(Context context, UncaughtExceptionHandler previousHandler){
		superHandler = previousHandler;
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			Log.d("EA", "uncaughtException via AgentUncaughtExceptionHandler!");
			// The flag limits reporting to the first unhandled exception until the next resume
			// resets it. It also stops a second pass through nested agent handlers from logging
			// twice.
			if(!AgentLogIOHelper.hasCaughtUnhandled(context)){
				// identify the exception
				// check two levels deep to see if found
				Throwable exceptionCause = null;
				// Prefers the deepest of up to two causes. A missing cause throws inside the empty
				// catch, so the code falls back one level.
				try {exceptionCause = throwable.getCause().getCause();} catch (Exception e) {}
				try {if (exceptionCause == null) exceptionCause = throwable.getCause();} catch (Exception e) {}				
				if (exceptionCause == null) exceptionCause = throwable;

				// build the string for the error log
				StringBuffer buff = new StringBuffer("Uncaught Exception");
				String errStr = (exceptionCause == null) ? "Unknown" : exceptionCause.toString();
				if (errStr != null) {
					buff.append(" ");
					buff.append(errStr);
				}
				String errString = buff.toString();

				// log it through the agent logger
				EmbeddedAgentLogger.wtf(errString, exceptionCause);

				// only report the first unhandled exception
				AgentLogIOHelper.setHasCaughtUnhandled(context, true);
				// record the session end
				AgentSessionHelper.onPauseSessionCheck(context);
			}
		} 
		catch (Exception e ) {
			// Errors here are swallowed so that the previous handler below is always reached.
			Log.w("EA", "Normal behavior: Exception caught trying uncaughtException", e);
		}
		
		// Hands the exception on to the handler that was in place before this one was installed.
		superHandler.uncaughtException(thread, throwable);
		
	}

}
