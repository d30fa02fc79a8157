<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="order">
		<names><xsl:for-each select="items/item"><n><xsl:value-of select="name"/></n></xsl:for-each></names>
	</xsl:template>
</xsl:stylesheet>
