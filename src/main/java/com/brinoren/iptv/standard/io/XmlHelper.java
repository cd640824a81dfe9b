/*
 * Collects the trimmed text of each element whose name is in keys into a map keyed by that name. A
 * repeated element keeps its last value, and a parse error returns whatever was read before it.
 */
package com.brinoren.iptv.standard.io;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmlHelper {

	public static Map<String, String> getKeyMap(String xml, List<String> keys) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml.trim()));
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && keys.contains(parser.getName())) {
					map.put(parser.getName(), parser.nextText().trim());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
}
