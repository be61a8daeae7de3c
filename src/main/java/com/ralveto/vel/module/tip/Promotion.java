/*
 * Holds one promotion record and fetches the list of them: fromSource performs an HTTP GET on a
 * fixed address, hands the text to ObjectUtils.deserialize to build Promotion objects, then fixes
 * up each message.
 */
package com.ralveto.vel.module.tip;

import com.ralveto.util.NetUtils;
import com.ralveto.util.ObjectUtils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Date;
import java.util.List;

public class Promotion
{
	public String title;
	public String message;
	public int nRepeats;
	public int repeatInterval;
	public Date startDate;
	public Date endDate;
	public String action;
	private static final String SOURCE = "https://vendor-site.example/app-promotion";
	
	public static List<Promotion> fromSource() throws Exception
	{
		final Class<Promotion> cls = Promotion.class;
		final String source = NetUtils.httpGet(SOURCE);
		final List<Promotion> list = ObjectUtils.deserialize(cls, new BufferedReader(new StringReader(source)));
		// Replaces each two-character backslash-n sequence with a real line break so the dialog
		// shows multi-line text.
		for (Promotion promotion: list) promotion.message = promotion.message.replace("\\n", "\n");
		return list;
	}
}
