/*
 * Reads a version XML stream and pulls two integers from it, the "resource" and "system" values,
 * into fields that the getters return after parse. A TEXT event is held in mLastText until a
 * closing key or string tag uses it, so key names and values pair up in document order. parse must
 * run before the getters, which otherwise return 0.
 */
package com.solsavo.robins;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VersionParse {

	private InputStream mIs = null;
	private int mFontVer = 0;
	private int mSysVer = 0;
	private String mLastText = null;
	private String mCurrKeyName = null;
	private String mCurrValue = null;
	
	public VersionParse(InputStream is) {
		mIs = is;
	}

	/**
	 * parseInt throws NumberFormatException on non-numeric text, and parse does not catch it. Keys
	 * other than the two names are ignored.
	 */
	private void parseKeyValue(String key, String value) {
		int numValue = Integer.parseInt(value);
		if (key.equals("resource")) {
			mFontVer = numValue;
		}
		if (key.equals("system")) {
			mSysVer = numValue;
		}
	}
	
	public void parse() {
		XmlPullParserFactory xmlFactory;
		try {
			xmlFactory = XmlPullParserFactory.newInstance();
			xmlFactory.setNamespaceAware(true);
			XmlPullParser xpp = xmlFactory.newPullParser();
			xpp.setInput(this.mIs, null);
			int eventType = xpp.getEventType();

			// A <key> text is remembered and paired with the following <string> text
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.END_TAG) {
					String tag = xpp.getName();
					if (tag.equals("key") && this.mLastText != null ) {
						this.mCurrKeyName = this.mLastText;
						this.mLastText = null;
						this.mCurrValue = null;
					}
					// Clearing mLastText stops one text from being used twice. The key name is
					// kept, so a later string with no new key is paired with the previous key.
					if (tag.equals("string") && this.mLastText != null) {
						this.mCurrValue = this.mLastText;
						this.mLastText = null;
						if (this.mCurrKeyName != null && this.mCurrValue != null) {
							this.parseKeyValue(this.mCurrKeyName, this.mCurrValue);
						}
					}
				}
				if (eventType == XmlPullParser.TEXT) {
					this.mLastText = xpp.getText();
				}

				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public int getSystemVersion() {
		return this.mSysVer;
	}

	public int getResourceVersion() {
		return this.mFontVer;
	}
}
