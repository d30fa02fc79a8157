/*
 * Holds compile-time string constants for legal notices, version and build identifiers, and
 * product display names, with no methods and no mutable state. Fields declared in an interface are
 * implicitly public, static and final, so every value here is a constant shared by all code that
 * reads it. Several values repeat text from other constants as separate literals rather than by
 * reference, so an edit made to one must be copied by hand to its twins to keep them identical.
 * Because these are constant expressions, the compiler inlines them into referencing classes,
 * which only see a change once they are recompiled themselves.
 */
package com.raldemex.version;

/** 
 * Provides access to the embedded version during a Java execution.
 * 
 */
public interface Versions
{
	/**
	 * The same notice as the single-line form, broken into five lines by "\n", with a trailing
	 * space before each break; a wording change must be made here and in the single-line constant.
	 */
	static final String COPYRIGHT_MULTI_LINE="Copyright (c) 2013-2020 Example Vendor, Sampleville, Exampleland and/or Example Vendor US \n"+
			"Inc., Sampletown, ST, Exampleland, and/or its subsidiaries and/or its affiliates and/or \n"+
			"their licensors. \n"+
			"Use, reproduction, transfer, publication or disclosure is prohibited except as \n"+
			"specifically provided for in your License Agreement with Example Vendor.";
	
	/**
	 * Carries the identical words with no newline characters, so it stays on one line wherever it
	 * is printed.
	 */
	static final String COPYRIGHT_SINGLE_LINE="Copyright (c) 2013-2020 Example Vendor, Sampleville, Exampleland and/or Example Vendor US Inc., Sampletown, ST, Exampleland, and/or its subsidiaries and/or its affiliates and/or their licensors. Use, reproduction, transfer, publication or disclosure is prohibited except as specifically provided for in your License Agreement with Example Vendor.";
	
	/**
	 * Aliases the single-line notice, so switching the default layout to multi-line means changing
	 * only this one reference.
	 */
	static final String COPYRIGHT=COPYRIGHT_SINGLE_LINE;
	
	/** 
	 * Pointer to the legal notices. 
	 */
	public static final String SAG_EULA_TEXT=
		"For Example Vendor Legal Notices please refer to: <http://vendor.example/licenses> "
		+ "and/or in the root installation directory of the licensed product(s).";

	static final String SAG_COPYRIGHT =
	"Copyright \u00A9 2013-2020 Example Vendor, Sampleville, "
	+"Exampleland and/or Example Vendor US Inc., Sampletown, ST, "
	+"Exampleland, and/or its subsidiaries and/or its affiliates "
	+"and/or their licensors." 
	+ "\n\nThe name Example Vendor and all Example Vendor product names are either "
	+ "trademarks or registered trademarks of Example Vendor and/or Example Vendor "
	+ "US Inc. and/or its subsidiaries and/or its affiliates and/or their "
	+ "licensors. Other company and product names mentioned herein may be "
	+ "trademarks of their respective owners."
	+ "\n\nDetailed information on trademarks and patents owned by Example Vendor "
	+ "and/or its subsidiaries is located at http://vendor.example/licenses."
	+ "\n\nThis software may include portions of third-party products. For "
	+ "third-party copyright notices, license terms, additional rights or "
	+ "restrictions, please refer to \"License Texts, Copyright Notices and "
	+ "Disclaimers of Third Party Products\". For certain specific third-party "
	+ "license restrictions, please refer to section E of the Legal Notices "
	+ "available under \"License Terms and Conditions for Use of Example Vendor "
	+ "Products / Copyright and Trademark Notices of Example Vendor Products\". "
	+ "These documents are part of the product documentation, located at "
	+ "http://vendor.example/licenses and/or in the root installation "
	+ "directory of the licensed product(s).";
	
	/**
	 * Support contact text.
	 */
	static final String RALDEMEX_SUPPORT_CONTACT="Please contact Example Vendor Global Support (http://support.vendor.example)";
	
	
	/**
	 * Provides details of trademarks and patent information.
	 */
	static final String LEGAL_TRADEMARK_PATENT_DECLARATION="The name Example Vendor and all Example Vendor product names are either "
	+ "trademarks or registered trademarks of Example Vendor and/or Example Vendor "
	+ "US Inc. and/or its subsidiaries and/or its affiliates and/or their "
	+ "licensors. Other company and product names mentioned herein may be "
	+ "trademarks of their respective owners."
	+ "\n\nDetailed information on trademarks and patents owned by Example Vendor "
	+ "and/or its subsidiaries is located at http://vendor.example/licenses.";
	
	/**
	 * Provides legal details related to third party products.
	 */
	static final String LEGAL_THIRD_PARTY_DECLARATION="This software may include portions of third-party products. For "
			+ "third-party copyright notices, license terms, additional rights or "
			+ "restrictions, please refer to \"License Texts, Copyright Notices and "
			+ "Disclaimers of Third Party Products\". For certain specific third-party "
			+ "license restrictions, please refer to section E of the Legal Notices "
			+ "available under \"License Terms and Conditions for Use of Example Vendor "
			+ "Products / Copyright and Trademark Notices of Example Vendor Products\". "
			+ "These documents are part of the product documentation, located at "
			+ "http://vendor.example/licenses and/or in the root installation "
			+ "directory of the licensed product(s).";
	
	
	/** 
	 * The full version string, of the form x.y.z.w.build.  
	 */
	public static final String PLATFORM_VERSION="10.5.3.2.377593";
	
	/** 
	 * The four digit version string, of the form x.y.z.w.  
	 */
	public static final String PLATFORM_FOUR_DIGIT_VERSION="10.5.3.2";
	
	/** 
	 * The branch and build number of this build, of the form branch@build. 
	 */
	public static final String BUILD_NUMBER="rel/10.5.3.x@377593";
	
	/**
	 * The plain English representation of this Platform.
	 */
	public static final String PLATFORM_NAME="Raldemex"; 
	
	/**
	 * The Raldemex version number associated with the installer, of the form x.y.
	 */
	public static final String INSTALLER_VERSION="10.5"; 
	
	/**
	 * The Raldemex version number associated with the EPL library, of the form x.y.
	 */
	public static final String LIBRARY_VERSION="10.5"; 
	
	/**
	 * The UM version number associated with this Raldemex, of the form x.y.z.
	 */
	public static final String UM_VERSION="10.5.0"; 

	/**
	 * The value is the opening words of a sentence rather than a standalone name.
	 */
	public static final String COMMUNITY_EDITION_NAME = "Without a license file the correlator";
	
	// Product names and short names
	
	public static final String EVENT_MODELER_NAME="Event Modeler";
	/**
	 * Each product below pairs a long *_NAME with a *_SHORTNAME abbreviation; the six short names
	 * shown ("EMdlr", "BB", "DR", "DT", "DW", "DS") are all distinct, so a short name identifies
	 * exactly one product.
	 */
	public static final String EVENT_MODELER_SHORTNAME="EMdlr";
	
	/**
	 * Block Builder pair; its short name "BB" follows the initials of the two-word name, as do the
	 * remaining short names apart from "EMdlr".
	 */
	public static final String BLOCK_BUILDER_NAME="Block Builder";
	public static final String BLOCK_BUILDER_SHORTNAME="BB";
	
	public static final String DASHBOARD_RUNTIME_NAME="Dashboard Runtime";
	/**
	 * "DR" differs from the other dashboard abbreviations only in its second letter, so renaming
	 * one dashboard product must avoid colliding with "DW" or "DS".
	 */
	public static final String DASHBOARD_RUNTIME_SHORTNAME="DR";
	
	public static final String DEPLOYMENT_TOOL_NAME="Deployment Tool";
	public static final String DEPLOYMENT_TOOL_SHORTNAME="DT";

	public static final String DASHBOARD_WIZARD_NAME="Dashboard Wizard";
	public static final String DASHBOARD_WIZARD_SHORTNAME="DW";
	
	/**
	 * The trailing tab after this literal is whitespace outside the string and does not change the
	 * value.
	 */
	public static final String DASHBOARD_STUDIO_NAME="Dashboard Studio";	
	public static final String DASHBOARD_STUDIO_SHORTNAME="DS";
	
	/**
	 * Has no matching short-name constant, and its value equals PLATFORM_NAME but as a separate
	 * literal, so renaming the platform requires updating both.
	 */
	public static final String RALDEMEX_STUDIO_NAME="Raldemex";
}
