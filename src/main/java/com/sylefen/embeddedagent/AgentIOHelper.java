/*
 * File persistence helpers over the app's private storage. Objects are written with Java
 * serialization either to the app files directory by name or to a per-session directory from
 * Context.getDir, and are read back the same way. Loaders return null rather than throwing on
 * missing, empty or unreadable files, and writers log failures instead of reporting them. A
 * one-byte marker file records whether the agent has run. Serialized writes truncate the target
 * file and take an exclusive channel lock before writing.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AgentIOHelper {
	
	/**
	 * See if this is the first time the agent has run.  If it has run then the EmbeddedAgentHasRun file
	 * should be retrievable via openFileInput. Otherwise, if a FileNotFoundException is thrown, there has
	 * been no previous run.
	 * @param context
	 */
	public static boolean firstTimeCheck(Context context)  {
		// Only the existence of the marker matters, so the stream is closed at once; openFileInput
		// throws FileNotFoundException when the file is absent.
		try{
			AgentStreamHelper.close(context.openFileInput("EmbeddedAgentHasRun"));
		} catch(FileNotFoundException e) {
			return true;
		}
		return false;
	}
	
	public static void resetAgentHasRun(Context context) {
		try {
			// The marker is deleted by name and then through two File paths that resolve to the
			// same file in the files directory; deleting a file that is already gone does nothing.
			context.deleteFile("EmbeddedAgentHasRun");

			File f = context.getFilesDir();
	        File file = new File(f, "EmbeddedAgentHasRun");
	        file.delete();
	        
	        File ff = context.getFileStreamPath("EmbeddedAgentHasRun");
	        ff.delete();
		}
		catch (Exception e) {
			Log.i("EA", "resetAgentHasRun exception: " + e);
		}
	}

	public static void agentHasRun(Context context) {
		try {
			FileOutputStream fileout = context.openFileOutput("EmbeddedAgentHasRun", Context.MODE_PRIVATE);
			// Writes one zero byte; the content is never read, because the existence of the file
			// is the flag.
			fileout.write(0);
			AgentStreamHelper.close(fileout);
		} catch(Exception e) {
			Log.w("EA", "Problem marking EmbeddedAgentHasRun file", e);
		}
	}

	public static Object loadObject(Context context, String name) {
		Object data = null;
		FileInputStream f = null;
		try {
			f = context.openFileInput(name);
			ObjectInputStream in;
			in = new ObjectInputStream(f);
			// A missing file, an empty file (EOFException), a StackOverflowError or any other
			// exception all leave data null, so callers get null rather than an exception.
			data = in.readObject();
			AgentStreamHelper.close(in);
		} catch (FileNotFoundException e) {
			// no stored object yet
		} catch (EOFException e) {
			data = null;
		} catch (StackOverflowError e) {
			// ignored; nothing is returned
		} catch (Exception e) {
			Log.w("EA", "Not to worry: Exception caught trying loadObject", e);
		} finally {
			// Closing the raw stream in finally releases it on every path, including when the
			// ObjectInputStream constructor fails.
			AgentStreamHelper.close(f);
		}

		return data;
	}
	
	public static Object loadObjectForSession(Context context, String sessionID, String name) {
		Object data = null;
		FileInputStream fin = null;
		try {

			// A null session ID returns null before getDir is called, which lets callers pass the
			// current session ID without checking it.
			if (sessionID == null) {
				return data;
			}
			// getDir creates the session directory if it does not exist yet.
			File f = context.getDir(sessionID, Context.MODE_PRIVATE);
			
			String fullpath = f.getAbsolutePath() + "/" + name;
			Log.d("EA", "loadObject from " + fullpath);
			fin = new FileInputStream(fullpath);
			
			ObjectInputStream in;
			in = new ObjectInputStream(fin);
			data = in.readObject();
			AgentStreamHelper.close(in);

		} catch (FileNotFoundException e) {
			// no stored object yet
		} catch (EOFException e) {
			data = null;
		} catch (StackOverflowError e) {
			// ignored; nothing is returned
		} catch (Exception e) {
			Log.w("EA", "Not to worry: Exception caught trying loadObject", e);
		} finally {
			AgentStreamHelper.close(fin);
		}

		return data;
	}
	
	public static byte[] loadFile(Context context, String name) {
		 try {
	            // Reads the whole file into memory in 512-byte chunks and returns null on any
	            // failure, including a missing file.
	            InputStream in = new BufferedInputStream(context.openFileInput(name), 8192);

	            ByteArrayOutputStream buf = new ByteArrayOutputStream();
	            {
	                int n;
	                byte[] buffer = new byte[512];

	                // read returns -1 at end of stream; each pass copies exactly the n bytes read.
	                for (n = 0; -1 != (n = in.read(buffer));) {
	                    buf.write(buffer, 0, n);
	                }
	            }
	            in.close();
	           return buf.toByteArray();
	        } catch (Exception ex) {
	        	
	            Log.w("EA", "error loading file " + name + " exception message is " + ex.getLocalizedMessage(), ex);
	            return null;
	        }
	}
	
	public static void writeObject(Context context, String name,
			Object object) {
		try {
			Log.d("EA", "writeObject to " + name);
			// MODE_PRIVATE without append truncates any earlier contents before the new object is
			// written.
			FileOutputStream f = context.openFileOutput(name,
					Context.MODE_PRIVATE);
			// lock() blocks until this process holds an exclusive lock on the file; the lock is
			// released when the channel is closed.
			f.getChannel().lock();
			ObjectOutputStream out = new ObjectOutputStream(f);
			// writeUnshared serializes the object as a new instance rather than as a
			// back-reference.
			out.writeUnshared(object);
			AgentStreamHelper.close(out);
			AgentStreamHelper.close(f);
		} catch (Exception e) {
			Log.w("EA", "Normal behavior: Exception caught trying writeObject", e);
		}
	}
	
	public static void writeObjectForSession(Context context, String sessionKey, String name, Object object) {
		try {
			File f = context.getDir(sessionKey, Context.MODE_PRIVATE);
			String fullpath = f.getAbsolutePath() + "/" + name;
			Log.d("EA", "writeObjectForSession to " + fullpath);
			// Opening by path truncates the file; the directory already exists because getDir
			// created it.
			FileOutputStream fLock = new FileOutputStream(fullpath);
			fLock.getChannel().lock();
			ObjectOutputStream out = new ObjectOutputStream(fLock);
			out.writeUnshared(object);
			AgentStreamHelper.close(out);
			AgentStreamHelper.close(fLock);
			Log.d("EA", "Leaving writeObjectForSession");
		} catch (Exception e) {
			Log.w("EA", "Normal behavior: Exception caught trying writeObject", e);
		}
	}
	
	/**
	 * Writes raw bytes without serialization, so this data is read back with loadFile, not
	 * loadObject.
	 */
	public static void writeFile(Context context, String name, byte[] data) {
		try {
			FileOutputStream f = context.openFileOutput(name, Context.MODE_PRIVATE);
			f.getChannel().lock();
			f.write(data);
			f.close();
		} catch (Exception e) {
			Log.w("EA",
					"Normal behavior: Exception caught trying writeFile", e);
		}
	}

}
