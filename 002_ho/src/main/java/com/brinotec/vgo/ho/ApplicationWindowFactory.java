package com.brinotec.vgo.ho;

/**
 * Instantiates the proper {@link ApplicationWindow} based on current Java version.
 */
public class ApplicationWindowFactory
{
    private static FileLogger logger = FileLogger.getLogger();

    /** Reference to parent HO. */
    private Jho javaHO;

    
    /**
     * Creates an {@link ApplicationWindowFactory} object.
     * 
     * @param javaHO reference to parent HO
     */
    public ApplicationWindowFactory(Jho javaHO)
    {
        this.javaHO = javaHO;
    }

    /**
     * Creates an {@link ApplicationWindow} object.
     * 
     * @return an {@link ApplicationWindow}
     * @throws VgoJhoException on failure
     */
    public ApplicationWindow createApplicationWindow()
        throws VgoJhoException
    {
        ApplicationWindow appWindow = null;

        // Unknown, unsupported and 1.1 are rejected. 1.2 and 1.3 use ApplicationWindowAccessJava1dot2,
        // and every other value uses ApplicationWindowAccessJava1dot4.
        switch (javaHO.getJavaVersion().getVersion())
        {
        case JavaVersion.ENUM_JAVA_VERSION_UNKNOWN:
        case JavaVersion.ENUM_JAVA_VERSION_UNSUPPORTED:
        case JavaVersion.ENUM_JAVA_VERSION_1_1:
            InvalidJavaVersionException ijve = new InvalidJavaVersionException(javaHO.getJavaVersion());
            logger.error("Throwing: ", ijve);
            throw ijve;
        case JavaVersion.ENUM_JAVA_VERSION_1_2:
        case JavaVersion.ENUM_JAVA_VERSION_1_3:
            appWindow = new ApplicationWindowAccessJava1dot2(javaHO);
            break;

        // This branch also takes values below -1, for example -2.
        default:
            appWindow = new ApplicationWindowAccessJava1dot4(javaHO);
        }
        logger.info(appWindow);
        return appWindow;
    }
}
