package com.raldemex.version;

/**
 * A container for product version, description and copyright strings.
 */
public interface Versions {

	/** Copyright declaration text (multi-line) */
	public static final String COPYRIGHT_MULTI_LINE
			= "Copyright (c) 2013-2022 Example Corp, Exampletown, Examplia and/or Example Corp Americas "
			+ "\nLLC, Sampleville, ST, Examplia, and/or its subsidiaries and/or its affiliates and/or "
			+ "\ntheir licensors. "
			+ "\nUse, reproduction, transfer, publication or disclosure is prohibited except as "
			+ "\nspecifically provided for in your License Agreement with Example Corp.";

	/** Copyright declaration text (single line) */
	public static final String COPYRIGHT_SINGLE_LINE
			= "Copyright (c) 2013-2022 Example Corp, Exampletown, Examplia and/or Example Corp Americas "
			+ "LLC, Sampleville, ST, Examplia, and/or its subsidiaries and/or its affiliates and/or their licensors. "
			+ "Use, reproduction, transfer, publication or disclosure is prohibited except as"
			+ " specifically provided for in your License Agreement with Example Corp.";

	/** Copyright declaration text */
	public static final String COPYRIGHT = "Copyright (c) 2013-2022 Example Corp, Exampletown, Examplia and/or Example Corp Americas LLC, Sampleville, ST, Examplia, and/or its subsidiaries and/or its affiliates and/or their licensors. Use, reproduction, transfer, publication or disclosure is prohibited except as specifically provided for in your License Agreement with Example Corp.";

	/** End user licence agreement declaration text */
	public static final String SAG_EULA_TEXT = "For Example Corp Legal Notices please refer to: <http://vendor.example/licenses> and/or in the root installation directory of the licensed product(s).";

	/** Full copyright, trademark and third-party notice text */
	public static final String SAG_COPYRIGHT = "Copyright © 2013-2022 Example Corp, Exampletown, Examplia and/or Example Corp Americas LLC, Sampleville, ST, Examplia, and/or its subsidiaries and/or its affiliates and/or their licensors.\n\nThe name Example Corp and all Example Corp product names are either trademarks or registered trademarks of Example Corp and/or its subsidiaries and/or its affiliates and/or their licensors. Other company and product names mentioned herein may be trademarks of their respective owners.\n\nDetailed information on trademarks and patents owned by Example Corp and/or its subsidiaries is located at http://vendor.example/licenses.\n\nThis software may include portions of third-party products. For third-party copyright notices, license terms, additional rights or restrictions, please refer to \"License Texts, Copyright Notices and Disclaimers of Third Party Products\". For certain specific third-party license restrictions, please refer to section E of the Legal Notices available under \"License Terms and Conditions for Use of Example Corp Products / Copyright and Trademark Notices of Example Corp Products\". These documents are part of the product documentation, located at http://vendor.example/licenses and/or in the root installation directory of the licensed product(s).";

	/** Where to direct support requests */
	public static final String RALDEMEX_SUPPORT_CONTACT = "Please contact Example Corp Global Support (https://support.vendor.example)";
	
	/** Trademark detailed information */
	public static final String LEGAL_TRADEMARK_PATENT_DECLARATION = "The name Example Corp and all Example Corp product names are either trademarks or registered trademarks of Example Corp and/or its subsidiaries and/or its affiliates and/or their licensors. Other company and product names mentioned herein may be trademarks of their respective owners.\n\nDetailed information on trademarks and patents owned by Example Corp and/or its subsidiaries is located at http://vendor.example/licenses.";

	/** Third parties declaration */
	public static final String LEGAL_THIRD_PARTY_DECLARATION = "This software may include portions of third-party products. For third-party copyright notices, license terms, additional rights or restrictions, please refer to \"License Texts, Copyright Notices and Disclaimers of Third Party Products\". For certain specific third-party license restrictions, please refer to section E of the Legal Notices available under \"License Terms and Conditions for Use of Example Corp Products / Copyright and Trademark Notices of Example Corp Products\". These documents are part of the product documentation, located at http://vendor.example/licenses and/or in the root installation directory of the licensed product(s).";

	/** The platform version number. */
	public static final String PLATFORM_VERSION = "10.11.3.2.399299";

	/** The four-digit platform version number (excluding any suffix to the buildnumber). */
	public static final String PLATFORM_FOUR_DIGIT_VERSION = "10.11.3.2";

	/** The revision number corresponding to the product build. */
	public static final String BUILD_NUMBER = "rel/10.11.3.x@399299";
	
	/**
	 * The platform name.
	 */
	public static final String PLATFORM_NAME = "Raldemex";

	/** The version number used on the installer wizard. */
	public static final String INSTALLER_VERSION = "10.11";
	
	/** The library version number. */
	public static final String LIBRARY_VERSION = "10.11";
	
	/** The UM version number. */
	public static final String UM_VERSION = "10.11.0";
	
	/** The name of the Dashboard Runtime. */
	public static final String DASHBOARD_RUNTIME_NAME = "Dashboard Runtime";

	/** The shortname of the Dashboard Runtime. */
	public static final String DASHBOARD_RUNTIME_SHORTNAME = "DR";
	
	/** The name of the Deployment Tool. */
	public static final String DEPLOYMENT_TOOL_NAME = "Deployment Tool";

	/** The shortname of the Deployment Tool. */
	public static final String DEPLOYMENT_TOOL_SHORTNAME = "DT";
	
	/** The name of the Dashboard Wizard. */
	public static final String DASHBOARD_WIZARD_NAME = "Dashboard Wizard";

	/** The shortname of the Dashboard Wizard. */
	public static final String DASHBOARD_WIZARD_SHORTNAME = "DW";
	
	/** The name of the Dashboard Studio. */
	public static final String DASHBOARD_STUDIO_NAME = "Dashboard Studio";

	/** The shortname of the Dashboard Studio. */
	public static final String DASHBOARD_STUDIO_SHORTNAME = "DS";

	/** The name of the Raldemex Studio. */
	public static final String RALDEMEX_STUDIO_NAME = PLATFORM_NAME;
	
	/** Leading text that identifies the community edition (unlicensed) mode. */
	public static final String COMMUNITY_EDITION_NAME = "Without a license file the correlator";
}
