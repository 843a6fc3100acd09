<?xml version="1.0" encoding="UTF-8"?>
<!-- Applied by XsltTransform to the messages of BOSubcribeRequestBroker (file name = broker class name):
     an <Order><Item>..</Item></Order> becomes the event that urn:demo:topic publishes. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>
  <xsl:template match="/Order">
    <ASU><ConfigData>Demo,Routed,<xsl:value-of select="Item"/></ConfigData><Text><xsl:value-of select="Item"/></Text></ASU>
  </xsl:template>
</xsl:stylesheet>
