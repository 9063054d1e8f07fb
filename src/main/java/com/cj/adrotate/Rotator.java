/*
 * Shared string constants: scope codes, keys for the cached ad data, the line prefix and the entry
 * property names.
 */
package com.cj.adrotate;

public interface Rotator
{
	//constants
	String APPLICATION = "A";
	String SESSION = "S";
	String AD = "adrttrdt2001";
  String LAST = "lstmdfd2001";
  String IMAGES = "imgs2001";
  String WEIGHTS = "wghts2001";
  String CURRENT = "crt2001";
  String IMG = "img.";
	String IMAGEURL = "ImageUrl";
	String NAVIGATEURL = "NavigateUrl";
	String ALTERNATETEXT = "AlternateText";
	String KEYWORD = "Keyword";
	String IMPRESSIONS = "Impressions";
}
