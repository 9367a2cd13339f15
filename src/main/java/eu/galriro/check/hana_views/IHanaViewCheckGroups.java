package eu.galriro.check.hana_views;

/**
 * Group names for check groups in HANA View checks.
 * 
 * 
 */
public interface IHanaViewCheckGroups {

    /** Prefixes of identifiers */
    String IDENTIFIER_PREFIX = "HANA View Identifier Prefix";

    /** Formatting of identifiers */
    String IDENTIFIER_FORMAT = "HANA View Identifier Format";

    /** Reserved words */
    String RESERVED_WORDS = "HANA View Reserved Words";

    /** Performance */
    String PERFORMANCE = "HANA View Performance";

    /** Naming convensions of repository objects */
    String OBJECT_NAMING = "HANA View Object Naming";

}
