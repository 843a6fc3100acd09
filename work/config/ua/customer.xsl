<?xml version="1.0" encoding="UTF-8"?>
<!-- MappingFile "customer" of soabo.xml: turns the request payload <Customer><Id/><Name/><City/></Customer>
     into the Castor XML of example.ua.Customer, and that XML (an object response) back into the payload form. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes"/>

  <xsl:template match="/Customer">
    <customer id="{Id}">
      <xsl:if test="Name"><name><xsl:value-of select="Name"/></name></xsl:if>
      <xsl:if test="City"><city><xsl:value-of select="City"/></city></xsl:if>
    </customer>
  </xsl:template>

  <xsl:template match="/customer">
    <Customer>
      <Id><xsl:value-of select="@id"/></Id>
      <Name><xsl:value-of select="name"/></Name>
      <City><xsl:value-of select="city"/></City>
    </Customer>
  </xsl:template>
</xsl:stylesheet>
