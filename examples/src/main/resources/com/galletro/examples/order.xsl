<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>
	<xsl:template match="order">
		<xsl:value-of select="string-join(items/item/concat(sku, ' x', qty), ', ')"/>
	</xsl:template>
</xsl:stylesheet>
