/*
 * Maps the java.version system property to a small fixed set of version levels: 1.1 to 1.6, plus
 * unknown and unsupported. The constructor is private, so determineJavaVersion and the shared
 * JAVA_VERSION_UNKNOWN are the only sources of values. Each value keeps the raw property text for
 * toString, while equals and hashCode use only the level.
 */
package com.brinotec.vgo.ho;

public class JavaVersion
{

    private static FileLogger logger = FileLogger.getLogger();

    /**
     * Levels rise with the Java release, so callers compare them with < as Jho does; the unknown
     * and unsupported codes sit below every real release.
     */
    public static final int ENUM_JAVA_VERSION_UNKNOWN = -1;
    public static final int ENUM_JAVA_VERSION_UNSUPPORTED = 0;
    public static final int ENUM_JAVA_VERSION_1_1 = 1;
    public static final int ENUM_JAVA_VERSION_1_2 = 2;
    public static final int ENUM_JAVA_VERSION_1_3 = 3;
    public static final int ENUM_JAVA_VERSION_1_4 = 4;
    public static final int ENUM_JAVA_VERSION_1_5 = 5;
    public static final int ENUM_JAVA_VERSION_1_6 = 6;

    /**
     * Matched with startsWith against java.version, so "1.4.2_19" maps to level 4.
     */
    private static final String PREFIX_JAVA_VERSION_1_1 = "1.1";
    private static final String PREFIX_JAVA_VERSION_1_2 = "1.2";
    private static final String PREFIX_JAVA_VERSION_1_3 = "1.3";
    private static final String PREFIX_JAVA_VERSION_1_4 = "1.4";
    private static final String PREFIX_JAVA_VERSION_1_5 = "1.5";
    private static final String PREFIX_JAVA_VERSION_1_6 = "1.6";

    private static final String STRING_JAVA_VERSION = "Java Version";
    private static final String STRING_JAVA_VERSION_UNKNOWN = "Java Version Unknown";
    private static final String STRING_JAVA_VERSION_UNSUPPORTED = "Java Version Unsupported";

    /**
     * Starting result for determineJavaVersion and Jho's initial javaVersion; its property text is
     * empty.
     */
    public static final JavaVersion JAVA_VERSION_UNKNOWN = new JavaVersion( ENUM_JAVA_VERSION_UNKNOWN, "" );

    private int version;
    private String javaVersionProperty;

    /**
     * Accepts only the eight level codes above; any other int throws IllegalArgumentException, so
     * every instance holds a known level.
     */
    private JavaVersion( final int version, final String javaVersionProperty )
    {
        this.javaVersionProperty = javaVersionProperty;
        switch (version) {
        case ENUM_JAVA_VERSION_UNKNOWN:
        case ENUM_JAVA_VERSION_UNSUPPORTED:
        case ENUM_JAVA_VERSION_1_1:
        case ENUM_JAVA_VERSION_1_2:
        case ENUM_JAVA_VERSION_1_3:
        case ENUM_JAVA_VERSION_1_4:
        case ENUM_JAVA_VERSION_1_5:
        case ENUM_JAVA_VERSION_1_6:
            this.version = version;
            break;
        default:
            logger.error("Unexpected value " + this.version);
            throw new IllegalArgumentException();
        }
    }

    /**
     * One of the ENUM_JAVA_VERSION_ codes; Jho switches on it to decide whether to hook windows at
     * all.
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * Example: "1.5.0_22" gives "Java Version 1.5.0_22". An unsupported "1.0.2" gives "Java
     * Version Unsupported (1.0.2)".
     */
    public String toString()
    {
        String string = null;
        switch (version) {
            case ENUM_JAVA_VERSION_UNKNOWN:
                string = STRING_JAVA_VERSION_UNKNOWN;
                break;
            case ENUM_JAVA_VERSION_UNSUPPORTED:
                string =
                    STRING_JAVA_VERSION_UNSUPPORTED + " (" + javaVersionProperty + ")";
                break;
            default:
                string = STRING_JAVA_VERSION + " " + javaVersionProperty;
                break;
        }
        return string;
    }

    /**
     * Two values with the same level are equal even when their property strings differ, e.g.
     * "1.5.0_06" and "1.5.0_22".
     */
    public boolean equals( final Object that )
    {
        if (null != that && that instanceof JavaVersion) {
            JavaVersion other = (JavaVersion)that;
            return this.getVersion() == other.getVersion();
        }
        return false;
    }

    /**
     * The level itself, which keeps hashCode consistent with equals.
     */
    public int hashCode()
    {
        return getVersion();
    }

    /**
     * Reads java.version on every call and matches by prefix only. The full string is kept for
     * display. A missing property or a SecurityException gives JAVA_VERSION_UNKNOWN, a later
     * version gives 1.6, and any other unmatched prefix gives UNSUPPORTED.
     */
    public static JavaVersion determineJavaVersion()
    {
        JavaVersion version = JAVA_VERSION_UNKNOWN;
        try {
            String javaVersionProperty = System.getProperty("java.version");
            logger.debug(javaVersionProperty);
            // A null property leaves the UNKNOWN result in place.
            if (null != javaVersionProperty) {
                if (javaVersionProperty.startsWith(PREFIX_JAVA_VERSION_1_1)) {
                    version =
                            new JavaVersion(ENUM_JAVA_VERSION_1_1, javaVersionProperty);
                } else if (javaVersionProperty.startsWith(PREFIX_JAVA_VERSION_1_2)) {
                    version =
                            new JavaVersion(ENUM_JAVA_VERSION_1_2, javaVersionProperty);
                } else if (javaVersionProperty.startsWith(PREFIX_JAVA_VERSION_1_3)) {
                    version =
                            new JavaVersion(ENUM_JAVA_VERSION_1_3, javaVersionProperty);
                } else if (javaVersionProperty.startsWith(PREFIX_JAVA_VERSION_1_4)) {
                    version =
                            new JavaVersion(ENUM_JAVA_VERSION_1_4, javaVersionProperty);
                } else if (javaVersionProperty.startsWith(PREFIX_JAVA_VERSION_1_5)) {
                    version =
                            new JavaVersion(ENUM_JAVA_VERSION_1_5, javaVersionProperty);
                } else if (javaVersionProperty.startsWith(PREFIX_JAVA_VERSION_1_6)) {
                    version =
                            new JavaVersion(ENUM_JAVA_VERSION_1_6, javaVersionProperty);
                } else if (javaVersionProperty.startsWith("1.") ? javaVersionProperty.compareTo(PREFIX_JAVA_VERSION_1_6) > 0
                        : javaVersionProperty.length() > 0 && Character.isDigit(javaVersionProperty.charAt(0))) {
                    // 1.7, 1.8, 9 and later count as the newest level known here
                    version =
                            new JavaVersion(ENUM_JAVA_VERSION_1_6, javaVersionProperty);
                } else {
                    // Reached when the text starts with "1." but sorts below "1.6", e.g. "1.0.2",
                    // or when it starts with neither "1." nor a digit, including an empty string.
                    version =
                            new JavaVersion(ENUM_JAVA_VERSION_UNSUPPORTED, javaVersionProperty);
                }
            }
        }
        catch (SecurityException se) {
            // A blocked property read leaves the result as JAVA_VERSION_UNKNOWN.
            logger.error("determineJavaVersion() Caught: ", se);
        }
        return version;
    }
}
