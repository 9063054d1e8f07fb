/*
 * Tests the ad rotator JSP tag by building each request as a container would, with a mock request,
 * response and page context over one shared servlet context and session, then reading back the
 * HTML the tag wrote. The show helper runs one request; images runs several on one reused tag and
 * extracts each src value. Ad files come either from the example web application or from temporary
 * files. Each test checks one behaviour: rotation order, filtering, markup, context prefixing,
 * caching by scope and modification time, or error messages.
 */
package com.cj.adrotate;

import static org.hamcrest.CoreMatchers.endsWith;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

/**
 * Drives AdRotator as the JSP container does: a page context, the attribute setters, doEndTag.
 * The example web application is the servlet context, so relative ad files resolve against it.
 */
public class AdRotatorTest
{
	// The example's ad file, the sample from AdRotator's javadoc, and its three ImageUrls.
	private static final String SAMPLE = "WEB-INF/ads.txt";
	private static final String JAN = "January.gif";
	private static final String FEB = "http://www.asp.net/images/february.gif";
	private static final String MAR = "/images/March.gif";

	/**
	 * Each test gets a fresh directory that is deleted afterwards, so files made by adFile never
	 * leak between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Resources resolve against src/main/webapp on disk, which is how the relative SAMPLE path is
	 * found. JUnit builds a new instance per test, so each test starts with empty application and
	 * session attributes, where the tag's cache lives.
	 */
	private MockServletContext application = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
	private MockHttpSession session = new MockHttpSession(application);

	/**
	 * Writes the text as UTF-8 into a new, uniquely named file; tests pass its path as the adfile.
	 */
	private File adFile(String text) throws IOException
	{
		File f = folder.newFile();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	// One request to a page of the web application at /shop: what the tag wrote to the page.
	private String show(AdRotator tag) throws Exception
	{
		// A new request per call but the same session, so session-scoped state carries over
		// between calls.
		MockHttpServletRequest request = new MockHttpServletRequest(application);
		request.setContextPath("/shop");
		request.setSession(session);
		MockHttpServletResponse response = new MockHttpServletResponse();
		tag.setPageContext(new MockPageContext(application, request, response));
		// Any return value other than EVAL_PAGE fails the test.
		assertEquals(Tag.EVAL_PAGE, tag.doEndTag());
		return response.getContentAsString();
	}

	// The ImageUrls shown by n requests of one reused tag with the given adfile and filter.
	private List<String> images(String adfile, String filter, int n) throws Exception
	{
		AdRotator tag = new AdRotator();
		List<String> shown = new Vector<String>();
		for (int i = 0; i < n; i++)
		{
			// Attributes are set again on every pass because writesLinkAndImage shows the tag
			// reverts to its defaults after each request.
			tag.setAdfile(adfile);
			tag.setFilter(filter);
			String html = show(tag);
			// Adding 5 skips the characters src=" so start lands on the URL's first character. For
			// src="a.gif" the substring runs up to the next double quote and yields a.gif.
			int start = html.indexOf("src=\"") + 5;
			shown.add(html.substring(start, html.indexOf('"', start)));
		}
		return shown;
	}

	@Test
	public void rotatesByImpressions() throws Exception
	{
		// The expected sequence shows January three times, February once, March three times, then
		// a wrap back to January on the eighth request.
		assertEquals(Arrays.asList(JAN, JAN, JAN, FEB, MAR, MAR, MAR, JAN), images(SAMPLE, null, 8));
	}

	@Test
	public void writesLinkAndImage() throws Exception
	{
		// The double quotes in AlternateText are expected as two single quotes each inside the alt
		// attribute.
		File f = adFile("img.1.ImageUrl=a.gif\nimg.1.NavigateUrl=http://x/\nimg.1.AlternateText=say \"hi\"\nimg.2.ImageUrl=b.gif\n");
		AdRotator tag = new AdRotator();
		tag.setAdfile(f.getPath());
		tag.setWidth(100);
		tag.setHeight(20);
		tag.setBorderwidth(1);
		tag.setBordercolor("red");
		tag.setTarget("_top");
		assertEquals("<a href=\"http://x/\" target=\"_top\"><img src=\"a.gif\" alt=\"say ''hi''\" width=\"100\""
			+ " height=\"20\" border=\"1\" bordercolor=\"red\"></a>", show(tag));
		// the reused tag is back at its defaults; banner 2 has no NavigateUrl
		tag.setAdfile(f.getPath());
		// Expected defaults are width 468, height 60, border 0 and bordercolor #000000, and there
		// is no anchor.
		assertEquals("<img src=\"b.gif\" width=\"468\" height=\"60\" border=\"0\" bordercolor=\"#000000\">", show(tag));
	}

	@Test
	public void filterShowsBannersHoldingEveryKeyInTurn() throws Exception
	{
		// With development, March never appears. With t,ion, each key is separated by a comma and
		// only March is expected. A filter nothing matches still expects January.
		assertEquals(Arrays.asList(JAN, JAN, JAN, FEB, JAN), images(SAMPLE, "development", 5));
		assertEquals(Arrays.asList(MAR, MAR), images(SAMPLE, "t,ion", 2));
		assertEquals(Arrays.asList(JAN), images(SAMPLE, "nothing", 1));
	}

	@Test
	public void useContextPrefixesRelativeUrls() throws Exception
	{
		File f = adFile("img.1.ImageUrl=a.gif\nimg.1.NavigateUrl=/go\nimg.2.ImageUrl=HTTPS://x/b.gif\nimg.2.NavigateUrl=http://y/\n");
		AdRotator tag = new AdRotator();
		tag.setAdfile(f.getPath());
		tag.setUseContext(true);
		assertThat(show(tag), startsWith("<a href=\"/shop/go\"><img src=\"/shop/a.gif\""));
		tag.setAdfile(f.getPath());
		tag.setUseContext(true);
		// The uppercase HTTPS scheme and http URL are expected unprefixed.
		assertThat(show(tag), startsWith("<a href=\"http://y/\"><img src=\"HTTPS://x/b.gif\""));
		tag.setAdfile(f.getPath());
		// useContext is not set again here, so no /shop prefix is expected.
		assertThat(show(tag), startsWith("<a href=\"/go\"><img src=\"a.gif\""));
	}

	@Test
	public void writeAlternateFollowsImage() throws Exception
	{
		AdRotator tag = new AdRotator();
		tag.setAdfile(SAMPLE);
		tag.setWriteAlternate(true);
		// The alternate text is expected after the anchor, following a newline and a br tag.
		assertThat(show(tag), endsWith("></a>\n<br>ASP.NET"));
	}

	@Test
	public void cachesInScopeUntilFileChanges() throws Exception
	{
		File f = adFile("img.1.ImageUrl=a.gif\n");
		long time = f.lastModified();
		assertEquals(Arrays.asList("a.gif"), images(f.getPath(), null, 1));
		// With no scope set, the entry is expected in the application only.
		assertNotNull(application.getAttribute(Rotator.AD));
		assertNull(session.getAttribute(Rotator.AD));
		AdRotator tag = new AdRotator();
		tag.setAdfile(f.getPath());
		tag.setScope("session");
		show(tag);
		// The session entry is a Hashtable keyed by the ad file path.
		assertTrue(((Hashtable)session.getAttribute(Rotator.AD)).containsKey(f.getPath()));
		Files.write(f.toPath(), "img.1.ImageUrl=b.gif\n".getBytes("UTF-8"));
		// The content changes but the old timestamp is restored, and a.gif is still expected, so
		// the cache is not refreshed on content alone.
		f.setLastModified(time);
		assertEquals(Arrays.asList("a.gif"), images(f.getPath(), null, 1));
		// A timestamp two seconds later is expected to make the new b.gif appear.
		f.setLastModified(time + 2000);
		assertEquals(Arrays.asList("b.gif"), images(f.getPath(), null, 1));
	}

	@Test
	public void badAdFilesEndInJspException() throws Exception
	{
		// This file is never created.
		String missing = new File(folder.getRoot(), "missing.txt").getPath();
		String empty = adFile("# no images\n").getPath();
		// Banner 2 has a NavigateUrl but no ImageUrl.
		String noUrl = adFile("img.1.ImageUrl=a.gif\nimg.2.NavigateUrl=/go\n").getPath();
		assertEquals("Could not read file " + missing, assertThrows(JspException.class, () -> images(missing, null, 1)).getMessage());
		assertEquals("There are no images in " + empty, assertThrows(JspException.class, () -> images(empty, null, 1)).getMessage());
		assertEquals("There are no ImageUrl for picture number 2",
			assertThrows(JspException.class, () -> images(noUrl, null, 1)).getMessage());
	}

	@Test
	public void adFileRules() throws Exception
	{
		File f = adFile("# comment\nimg.0.ImageUrl=z.gif\nimg.1.ImageUrl=a.gif\nimg.1.NavigateUrl=/go?x=1\nimg.1.Impressions=0\n"
			+ "img.2.ImageUrl=b.gif\nimg.2.Impressions=2\nimg.3.ImageUrl=c.gif\nimg.4.ImageUrl=d.gif\nimg.1.AlternateText=late\n");
		// Expected order: banner 1 with Impressions=0 still shows once, banner 2 shows twice, then
		// c.gif. Neither z.gif nor d.gif appears in these four requests.
		assertEquals(Arrays.asList("a.gif", "b.gif", "b.gif", "c.gif"), images(f.getPath(), null, 4));
		AdRotator tag = new AdRotator();
		tag.setAdfile(f.getPath());
		// The AlternateText line comes last in the file yet is expected on banner 1, and the query
		// string is kept unchanged.
		assertThat(show(tag), startsWith("<a href=\"/go?x=1\"><img src=\"a.gif\" alt=\"late\""));
	}
}
