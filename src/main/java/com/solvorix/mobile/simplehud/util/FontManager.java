/*
 * Returns a new map from font asset path to display name, holding one font.
 */
package com.solvorix.mobile.simplehud.util;

import java.util.HashMap;

public class FontManager {

	public static HashMap<String,String> enumerateFonts(){
		HashMap<String,String> fonts=new HashMap<String,String>();
		fonts.put("shudfonts/jersey.ttf", "Jersey");
		if(fonts.isEmpty())
			fonts=null;
		return fonts;
	}
	
}
