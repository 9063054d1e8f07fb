/*
 * Holds one ad entry: its number, image and link URLs, alternate text, keyword and weight. It is
 * filled one property at a time through setProperty and can test whether its keyword contains
 * every given key.
 */
package com.cj.adrotate;

public class Banner implements Rotator
{
	private int num;
  private String ImageUrl = null;
  private String NavigateUrl = null;
  private String AlternateText = null;
  private String Keyword = null;
  /**
   * The weight defaults to 1, and setProperty replaces it only with a positive parsed value, so
   * "0" or "abc" leave it at 1.
   */
  private int Impressions = 1;

  public Banner()
  {
  }

  public void setImageUrl(String s)
  {
  	ImageUrl = s;
  }

  public String getImageUrl()
  {
  	return ImageUrl;
  }

  public void setNavigateUrl(String s)
  {
  	NavigateUrl = s;
  }

  public String getNavigateUrl()
  {
  	return NavigateUrl;
  }

  public void setAlternateText(String s)
  {
  	AlternateText = prepare(s);
  }

  public String getAlternateText()
  {
  	return AlternateText;
  }

  public void setKeyword(String s)
  {
  	Keyword = s;
  }

  public String getKeyword()
  {
  	return Keyword;
  }

  public void setImpressions(int i)
  {
  	Impressions = i;
  }

  public int getImpressions()
  {
  	return Impressions;
  }

  public void setNum(int i)
  {
  	num = i;
  }

  public int getNum()
  {
  	return num;
  }

  /**
   * Names are matched case-sensitively against the interface constants; unknown names are ignored.
   */
  public void setProperty(String property, String value)
  {
  	if (property.equals(IMAGEURL))
    {
    	setImageUrl(value);
    }
    else if (property.equals(NAVIGATEURL))
    {
    	setNavigateUrl(value);
    }
    else if (property.equals(ALTERNATETEXT))
    {
    	setAlternateText(value);
    }
    else if (property.equals(KEYWORD))
    {
    	setKeyword(value);
    }
    else if (property.equals(IMPRESSIONS))
    {
    	int i = getInteger(value);
      if (i > 0)
      {
      	setImpressions(i);
      }
		}
	}

  /**
   * True only if the keyword contains each key as a substring: keyword "webdevelopment" with keys
   * {"dev","web"} passes. A null keyword never passes, and an empty key array passes any non-null
   * keyword.
   */
  public boolean filtered(String[] keys)
  {
  	if (Keyword == null) return(false);
    for (int i = 0; i < keys.length; i++)
    {
    	if (!(Keyword.indexOf(keys[i]) >= 0))
      {
      	return(false);
      }
    }
    return(true);
  }

  private int getInteger(String str)
  {
  	int res;
    try
    {
    	res = Integer.parseInt(str);
    }
    catch(Exception e)
    {
    	// Any parse failure maps to -1, which setProperty rejects.
    	res = -1;
    }
    return(res);
  }

  // double quotes become two single quotes so the text fits in an html attribute
  private String prepare(String s)
  {
  	StringBuffer ret = new StringBuffer("");
    for (int i = 0; i < s.length(); i++)
    {
    	char ch = s.charAt(i);
      if (ch == '"')
      {
      	ret.append("''");
      }
      else
      {
      	ret.append(ch);
      }
    }
    return(ret.toString());
  }
}
