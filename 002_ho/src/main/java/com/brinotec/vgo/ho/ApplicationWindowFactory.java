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

        // -1 through 1 are rejected. 2 and 3 use ApplicationWindowAccessJava1dot2, and every other
        // value uses ApplicationWindowAccessJava1dot4.
        switch (javaHO.getJavaVersion().getVersion())
        {
        case -1:
        case 0:
        case 1:
            InvalidJavaVersionException ijve = new InvalidJavaVersionException(javaHO.getJavaVersion());
            logger.error("Throwing: ", ijve);
            throw ijve;
        case 2:
        case 3:
            ApplicationWindowAccessJava1dot2 aw12 = new ApplicationWindowAccessJava1dot2(javaHO);
            appWindow = (ApplicationWindow) aw12;
            break;

        // This branch also takes values below -1, for example -2.
        default:
            ApplicationWindowAccessJava1dot4 aw14 = new ApplicationWindowAccessJava1dot4(javaHO);
            appWindow = (ApplicationWindow) aw14;
        }
        logger.info(appWindow);
        return appWindow;
    }
}
