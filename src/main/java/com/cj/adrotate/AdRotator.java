package com.cj.adrotate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/** A JSP tag that rotates banner images, similar to the Microsoft AdRotator.
 * Use it as any other tag and supply it with:
 * -adfile: path of the ad settings file.
 * 					 It´s in txt format and has following structure:
 * -img.<n>.ImageUrl=<the picture url>
 * -img.<n>.NavigateUrl=<the link url>
 * -img.<n>.AlternateText=<the alternate text of the image>
 * -img.<n>.Keyword=used in the Filter explained below
 * -img.<n>.Impressions=<the relative weight of the picture>
 * 					 at most 3 pictures are read; example:
# Sample Advertisement_file
#
#
img.1.ImageUrl=January.gif
img.1.NavigateUrl=http://www.asp.net
img.1.AlternateText=ASP.NET
img.1.Impressions=5
img.1.Keyword=development

img.2.ImageUrl=http://www.asp.net/images/february.gif
img.2.NavigateUrl=http://msdn.microsoft.com/workshop/
img.2.AlternateText=Workshop
img.2.Impressions=2
img.2.Keyword=development

img.3.ImageUrl=/images/March.gif
img.3.NavigateUrl=http://www.microsoft.com/sitebuilder
img.3.AlternateText=Site Builder Workshop
img.3.Impressions=5
img.3.Keyword=illustration

 -width: the width of the <img> tag - default 468
 -height: the height of the <img> tag - default 60
 -borderwidth: the border size of the <img> tag - default 0
 -bordercolor: the border color - default #000000
 -target: the target page - default no target attribute is inserted
 -scope: if the settings file is to be stored in application´s memory
 or session memory - default application
 -useContext: if the request´s context path is to be used with
 the image and navigation urls - default false
 -filter: comma separated keywords that must all be contained in the
 image´s Keyword - default no filter - any image is selected
 -writeAlternate: if the alternate text is to be written on the
 * html code - following the img tag - default false
 */

public class AdRotator extends TagSupport implements  Rotator
{
	//property variables:
	private String adfile;
	private int width = 468;
	private int height = 60;
	private int borderwidth = 0;
	private String bordercolor = "#000000";
	private String target = null;
	private String scope = APPLICATION;
	private String filter = null;
	private boolean useContext = false;
	private boolean writeAlternate = false;

	public void setAdfile(String s)
	{
		adfile = s;
	}

	public String getAdfile()
	{
		return adfile;
	}

	public void setWidth(int i)
	{
		width = i;
	}

	public int getWidth()
	{
		return width;
	}

	public void setHeight(int i)
	{
		height = i;
	}

	public int getHeight()
	{
		return height;
	}

	public void setBorderwidth(int i)
	{
		borderwidth = i;
	}

	public int getBorderwidth()
	{
		return borderwidth;
	}

	public void setBordercolor(String s)
	{
		bordercolor= s;
	}

	public String getBordercolor()
	{
		return bordercolor;
	}

	public void setTarget(String s)
	{
		target = s;
	}

	public String getTarget()
	{
		return target;
	}

	public void setScope(String s)
	{
		// Any value other than "application" selects session scope.
		scope = (s.equals("application")) ? APPLICATION : SESSION;
	}

	public String getScope()
	{
		return scope;
	}

	public void setFilter(String s)
	{
		filter = s;
	}

	public String getFilter()
	{
		return filter;
	}

	public void setUseContext(boolean b)
	{
		useContext = b;
	}

	public boolean getUseContext()
	{
		return useContext;
	}

	public void setWriteAlternate(boolean b)
	{
		writeAlternate = b;
	}

	public boolean getWriteAlternate()
	{
		return writeAlternate;
	}

	/**
	 *
	 * @exception JspException if a JSP exception has occurred
	 */
  public int doEndTag() throws JspException
  {
  	// A relative adfile is resolved against the web application's real root path.
  	String sadfile = lookupFile(adfile).getPath();
  	Hashtable data;
  	if (scope.equals(APPLICATION))
    {
    	Hashtable alldata = (Hashtable)pageContext.getAttribute(AD, PageContext.APPLICATION_SCOPE);
      if (alldata==null)
      {
      	alldata = new Hashtable();
        pageContext.setAttribute(AD, alldata, PageContext.APPLICATION_SCOPE);
      }
      // The parsed file is cached per resolved path. It is reread when the file's modification
      // time differs from the stored one, or when the file is no longer a readable file.
      if ((data = (Hashtable)alldata.get(sadfile)) == null)
      {
      	data = readFile(sadfile);
        alldata.put(sadfile, data);
      }
      else if (!validFile(data, sadfile))
      {
      	data = readFile(sadfile);
        alldata.put(sadfile, data);
      }
		}
    else
    {
			Hashtable alldata = (Hashtable)pageContext.getAttribute(AD, PageContext.SESSION_SCOPE);
      if (alldata==null)
      {
      	alldata = new Hashtable();
        pageContext.setAttribute(AD, alldata, PageContext.SESSION_SCOPE);
      }
      if ((data = (Hashtable)alldata.get(sadfile)) == null)
      {
      	data = readFile(sadfile);
        alldata.put(sadfile, data);
      }
      else if (!validFile(data, sadfile))
      {
      	data = readFile(sadfile);
        alldata.put(sadfile, data);
      }
		}
		showAd(data);
    // Properties are reset after each use because tag instances may be pooled and reused by the
    // container.
    dropData();
    return(EVAL_PAGE);
  }

  /**
   * Resets the tag's properties.
   */
  public void release()
  {
    dropData();
  }

  private void dropData()
  {
  	adfile = null;
		width = 468;
		height = 60;
		borderwidth = 0;
		bordercolor = "#000000";
		target = null;
		scope = APPLICATION;
    useContext = false;
		filter = null;
    writeAlternate = false;
	}

  private void showAd(Hashtable d) throws JspException
  {
  	StringBuffer b = new StringBuffer("");
  	int index = getIndex(d);
    Banner ban = (Banner)((Vector)d.get(IMAGES)).elementAt(index);
    String surl = ban.getImageUrl();
    String nurl = ban.getNavigateUrl();
    String alt = ban.getAlternateText();
    surl = prepareUrl(surl);
    if (nurl != null)
    {
    	nurl = prepareUrl(nurl);
      // URLs and the target are written unescaped. Only the alternate text has its double quotes
      // replaced, in Banner.
      b.append("<a href=\"");
      b.append(nurl);
      b.append("\"");
      if (target != null)
      {
      	b.append(" target=\"");
        b.append(target);
        b.append("\"");
      }
      b.append(">");
    }
    b.append("<img src=\"");
    b.append(surl);
    b.append("\"");
    if (alt != null)
    {
    	b.append(" alt=\"");
      b.append(alt);
      b.append("\"");
    }
    b.append(" width=\"");
    b.append(""+width);
    b.append("\"");
    b.append(" height=\"");
    b.append(""+height);
    b.append("\"");
    b.append(" border=\"");
    b.append(""+borderwidth);
    b.append("\"");
    if (bordercolor != null)
    {
    	b.append(" bordercolor=\"");
      b.append(bordercolor);
      b.append("\"");
    }
    b.append(">");
    if (nurl != null)
    {
    	b.append("</a>");
    }
    if ((alt != null) && writeAlternate)
    {
    	// The alternate text also follows the image as plain text when writeAlternate is set.
    	b.append("\n<br>");
      b.append(alt);
    }
    try
    {
			pageContext.getOut().print(b.toString());
    }
    catch(IOException ioe)
    {
			throw new JspException(ioe.getMessage());
    }
	}

  private String prepareUrl(String url)
  {
  	String nurl = url;
    if (useContext)
    {
    	String up = url.toUpperCase();
      // Only absolute http and https URLs skip the context prefix. Other URLs get exactly one
      // slash between the context path and the URL.
      if (!up.startsWith("HTTP://") && !up.startsWith("HTTPS://"))
      {
      	String cpath = ((HttpServletRequest)pageContext.getRequest()).getContextPath();
        if (cpath != null)
        {
        	if (cpath.endsWith("/"))
          {
          	if (url.startsWith("/"))
            {
            	nurl = cpath + url.substring(1);
            }
            else
            {
            	nurl = cpath + url;
            }
          }
          else  //the cpath doesn´t end with /
          {
          	if (url.startsWith("/"))
            {
            	nurl = cpath + url;
            }
            else  //the url doesn´t start with /
            {
            	nurl = cpath + "/" + url;
            }
          }
        }
        else  //the context is null
        {
        	nurl = url;
        }
      }
      else //the url is like http://
      {
      	nurl = url;
      }
    }
    else //shouldn´t use the context
    {
    	nurl = url;
    }
    return(nurl);
  }

  private int getIndex(Hashtable d)
  {
  	int index = 0;
		Vector weights = (Vector)d.get(WEIGHTS);
    if (filter == null)
    {
    	// The images vector is the lock, because the same cached table is shared by every request
    	// in the scope.
    	synchronized(d.get(IMAGES))
      {
      	index = ((Integer)d.get(CURRENT)).intValue();
        // With no filter the cursor steps through the weights list cyclically. The returned value
        // is the image number stored at the cursor's weights position.
        if (index == weights.size()-1)
        {
        	d.put(CURRENT, new Integer(0));
        }
        else
        {
        	d.put(CURRENT, new Integer(index+1));
        }
    	}
    }
    else  //we have a filter defined
    {
    	// The first use of a filter string creates its cursor at 0 and its lock object, under the
    	// images vector's lock, so two first requests share one cursor and one lock.
    	synchronized(d.get(IMAGES))
      {
    	if(d.get(filter) == null)
      {
      	d.put(filter, new Integer(0));
        d.put(SESSION+filter, new Object());
      }
      }
      Vector images = (Vector)d.get(IMAGES);
      StringTokenizer st = new StringTokenizer(filter, ",");
      String[] keys = new String[st.countTokens()];
      int k = 0;
      while (st.hasMoreTokens())
      {
      	keys[k] = st.nextToken();
        k++;
      }
    	// The lock object is stored under SESSION+filter, so each distinct filter string keeps its
    	// own cursor and its own lock in the shared table.
    	synchronized(d.get(SESSION+filter))
      {
        index = ((Integer)d.get(filter)).intValue();
        int orig = index;
      	int i;
        //search for image to use
        for(i = index; i<weights.size(); i++)
        {
        	int imgNum = ((Integer)weights.elementAt(i)).intValue();
        	if (((Banner)images.elementAt(imgNum)).filtered(keys))
          {
          	if (i == weights.size()-1)
            {
            	d.put(filter, new Integer(0));
            }
            else
            {
            	d.put(filter, new Integer(i+1));
            }
            return(imgNum);
          }
        }
        //nothing matched from the current position, search from the start
        if (orig != 0)
        {
        	for (i = 0; i < orig; i++)
          {
          	int imgNum = ((Integer)weights.elementAt(i)).intValue();
          	if (((Banner)images.elementAt(imgNum)).filtered(keys))
            {
            	if (i == weights.size()-1)
              {
              	d.put(filter, new Integer(0));
              }
              else
              {
              	d.put(filter, new Integer(i+1));
              }
              return(imgNum);
            }
          }
          //didn´t find any
          d.put(filter, new Integer(0));
          return(0);
        }
        else //0 == orig
        {
        	return(0);
        }
      }
    }
    return(((Integer)weights.elementAt(index)).intValue());
  }

  private boolean validFile(Hashtable d, String file)
  {
  	File f = new File(file);
    if (f == null) return(false);
    if (f.isFile() && f.canRead())
    {
    	if (f.lastModified() != ((Long)d.get(LAST)).longValue())
      {
      	return(false);
      }
      return(true);
    }
    else
    {
    	return(false);
    }
  }

  private Hashtable readFile(String file) throws JspException
  {
  	int min = Integer.MAX_VALUE;
  	File f = new File(file);
    if (f == null)
    {
    	throw new JspException("Could not read file " + file);
    }
    if (f.isFile() && f.canRead())
    {
 			Hashtable data = new Hashtable();
      Vector images = new Vector();
			data.put(LAST, new Long(f.lastModified()));
      try
      {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
        String l;
        while((l = br.readLine()) != null)
        {
          // Lines of four characters or fewer, and comment lines starting with '#', are ignored.
          if ((l.length() > 4) && l.charAt(0) != '#')
          {
            if (l.startsWith(IMG))
            {
              // The value is everything after the first '=', so it may itself contain '='.
              int pos = l.indexOf("=");
              if(pos > 0)
              {
                addProperty(images, l.substring(0, pos), l.substring(pos + 1));
              }
            }
          }
        }
        br.close();
      }
      catch(Exception e)
      {
        throw new JspException(e.toString());
      }
      // A file with no usable img entries is rejected, so the weights list is never empty.
      if (images.size() == 0)
      {
        throw new JspException("There are no images in " + file);
      }
      for(int i = 0; i < images.size(); i++)
      {
        Banner b = (Banner)images.elementAt(i);
        if(b.getImpressions() < min)
        {
          min = b.getImpressions();
        }
        // Every banner must have an ImageUrl. NavigateUrl, AlternateText and Keyword are optional.
        if (b.getImageUrl() == null)
        {
          throw new JspException("There are no ImageUrl for picture number " + b.getNum());
        }
      }
      Vector weights = new Vector();
      for(int i = 0; i < images.size(); i++)
      {
        Banner b = (Banner)images.elementAt(i);
        // Weights are scaled by the smallest impressions value, rounding up. For example,
        // impressions 5, 2 and 5 give min 2 and counts 3, 1 and 3, so the weights list holds
        // 0,0,0,1,2,2,2.
        int im = b.getImpressions() / min;
        if (im*min != b.getImpressions())
        {
          im++;
        }
        b.setImpressions(im);
        for(;im > 0; im--)
        {
          weights.addElement(new Integer(i));
        }
      }
      //all has worked ok
      data.put(IMAGES, images);
      data.put(WEIGHTS, weights);
      data.put(CURRENT, new Integer(0));
      return(data);
    }
    else
    {
    	throw new JspException("Could not read file " + file);
    }
  }

  private void addProperty(Vector v, String name, String value)
  {
  	String shortname = name.substring(IMG.length());
    int pos = shortname.indexOf(".");
    // The name must have the form <n>.<property>, with a non-empty number part and a non-empty
    // property part. Numbers that are not positive are ignored.
    if ((pos > 0) && (pos < shortname.length() - 1))
    {
    	String pic = shortname.substring(0, pos);
      String p = shortname.substring(pos+1);
      int num = 0;
      if((num = getInteger(pic)) > 0)
      {
      	addProperty(v, num, p, value);
      }
    }
  }

  private void addProperty(Vector v, int num, String p, String value)
  {
  	for (int i = 0; i < v.size(); i++)
    {
    	Banner b = (Banner)v.elementAt(i);
      if (b.getNum()==num)
      {
      	b.setProperty(p, value);
        return;
      }
    }
    // At most three distinct picture numbers are kept. Properties of later new numbers are
    // dropped, while further lines for already-kept numbers are still applied.
    if (v.size() >= 3) return;
    Banner b = new Banner();
    b.setNum(num);
    v.addElement(b);
    b.setProperty(p, value);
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
      res = -1;
    }
    return(res);
  }

  private File lookupFile(String s)
  {
  	File f = new File(s);
    if(f.isAbsolute())
    {
    	return(f);
    }
    else  //not an absolute path
    {
    	return(new File(pageContext.getServletContext().getRealPath("/"),s));
    }
  }
}
