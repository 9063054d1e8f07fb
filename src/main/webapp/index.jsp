<%@ taglib uri="/WEB-INF/adrotate.tld" prefix="ad" %>
<html>
<body>
<p>Rotated by Impressions:</p>
<ad:adrotator adfile="WEB-INF/ads.txt" target="_blank"/>
<p>Only banners with the Keyword development:</p>
<ad:adrotator adfile="WEB-INF/ads.txt" filter="development" writeAlternate="true"/>
</body>
</html>
