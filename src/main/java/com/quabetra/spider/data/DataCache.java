/*
 * Base for data kept as an XML file in the app's private files folder. LoadFromCache reads the
 * whole file and streams it through the SAX handler each subclass supplies. save first lets the
 * subclass react, then replaces the file, and delete removes it. Read and write failures are
 * reported through Debugging and not thrown.
 */
package com.quabetra.spider.data;

import android.content.Context;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.QuabetraApp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class DataCache implements ParsedContentListener {

	/**
	 * Static, so one lock serializes file access across every DataCache subclass, not just within
	 * one.
	 */
	private final static Object mFileLock = new Object();

	protected abstract String TAG();

	protected abstract String getFilename();

	public abstract DefaultHandler getParser();

	protected abstract void onSaveInstance();

	public void LoadFromCache() {
		synchronized (mFileLock) {
			File file = QuabetraApp.getAppContext().getFileStreamPath(getFilename());
			if (file.exists()) {
				try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
					// The whole file is read into memory in one buffer sized from its length
					// before parsing.
					byte[] bytes = new byte[(int) file.length()];
					in.readFully(bytes);
					onParseLoadedBytes(bytes);
				} catch (Exception e) {
					Debugging.reportError(e);
				}
			}
		}
	}

	protected void onParseLoadedBytes(byte[] bytes) throws ParserConfigurationException, SAXException,
			IOException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		XMLReader xmlReader = spf.newSAXParser().getXMLReader();
		xmlReader.setContentHandler(getParser());
		xmlReader.parse(new InputSource(new ByteArrayInputStream(bytes)));
	}

	public void save(byte[] bytes) {
		// Runs before and outside the file lock, so the subclass hook sees the call before the
		// bytes are on disk.
		onSaveInstance();
		synchronized (mFileLock) {
			try (FileOutputStream out = QuabetraApp.getAppContext().openFileOutput(getFilename(), Context.MODE_PRIVATE)) {
				out.write(bytes);
			} catch (IOException e) {
				Debugging.reportError(e);
			}
		}
	}

	protected void delete() {
		synchronized (mFileLock) {
			QuabetraApp.getAppContext().deleteFile(getFilename());
		}
	}
}
