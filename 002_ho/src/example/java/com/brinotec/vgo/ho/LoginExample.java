/*
 * Runs both ends in one JVM. It opens a Swing login window, waits for Jho to attach it, and then
 * plays the agent: it reads the controls, fills the user and password fields, clicks OK and polls
 * the status label for the welcome text. Controls are addressed by the id strings getComps
 * assigns, found through the component names set when the window is built. Every call takes the
 * system event queue, and the calls that send text back also take the helper window handle.
 */
package com.brinotec.vgo.ho;

import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Example of the host's part: a small login window in an application that starts the helper as
 * its JVM would (new Jho()), then the agent's calls into the attached window. What the helper
 * sends to the agent is printed by the native library.
 *
 * java -Djava.library.path=stubs/target -cp 002_ho/target/classes com.brinotec.vgo.ho.LoginExample alice secret
 */
public class LoginExample
{
    public static JFrame createLoginWindow()
    {
        final JFrame frame = new JFrame( "Login" );
        final JTextField user = new JTextField( 12 );
        // Each control gets a name so that idOf can find its id later.
        user.setName( "user" );
        JPasswordField password = new JPasswordField( 12 );
        password.setName( "password" );
        JComboBox domain = new JComboBox( new String[] { "office", "lab" } );
        domain.setName( "domain" );
        final JLabel status = new JLabel( "Please log in" );
        status.setName( "status" );
        JButton ok = new JButton( "OK" );
        ok.setName( "ok" );
        // The status text set here is what main waits for after the click.
        ok.addActionListener( e -> status.setText( "Welcome " + user.getText() ) );
        // Two columns, with as many rows as needed.
        frame.getContentPane().setLayout( new GridLayout( 0, 2 ) );
        frame.getContentPane().add( user );
        frame.getContentPane().add( password );
        frame.getContentPane().add( domain );
        frame.getContentPane().add( ok );
        frame.getContentPane().add( status );
        frame.pack();
        return frame;
    }

    /** Waits until the helper has attached the window; null when it has not within ten seconds. */
    public static ApplicationWindow waitForAttach( Jho jho, Window window ) throws InterruptedException
    {
        // Polls every 100 ms, at most 100 times, which gives the ten seconds.
        for (int i = 0; i < 100 && jho.findApplicationWindow( window ) == null; i++) {
            Thread.sleep( 100 );
        }
        return jho.findApplicationWindow( window );
    }

    /** The id that getComps sends for the control of that name. */
    public static String idOf( final ApplicationWindow appWindow, final String name ) throws Exception
    {
        final String[] id = new String[1];
        // The control ids are read on the event dispatch thread; with several matches the last one
        // wins, and null means none matched.
        SwingUtilities.invokeAndWait( () -> {
            Iterator iter = appWindow.getRoot().getControlIds().iterator();
            while (iter.hasNext()) {
                ControlId controlId = (ControlId)iter.next();
                if (name.equals( controlId.getName() )) id[0] = controlId.toString();
            }
        });
        return id[0];
    }

    public static void main( String[] args ) throws Exception
    {
        String userName = args.length > 0 ? args[0] : "alice";
        String password = args.length > 1 ? args[1] : "secret";
        Jho jho = new Jho();
        final JFrame[] frame = new JFrame[1];
        // The window is built and shown on the event dispatch thread, after Jho exists.
        SwingUtilities.invokeAndWait( () -> { frame[0] = createLoginWindow(); frame[0].setVisible( true ); } );

        // the agent's part
        ApplicationWindow app = waitForAttach( jho, frame[0] );
        if (app == null) {
            System.out.println( "The window was not attached." );
            System.exit( 1 );
        }
        EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        // Handle of the helper window, passed to the calls that send text back.
        int agent = app.getJHOHelperWindow();
        app.getComps( queue, agent );
        app.getComboItems( queue, agent, idOf( app, "domain" ) );
        String ok = idOf( app, "ok" ), status = idOf( app, "status" );
        System.out.println( "highlight " + app.highlight( queue, ok, true ) + ", restore " + app.highlight( queue, ok, false ) );
        app.inject( queue, idOf( app, "user" ), "2:" + userName, agent );
        app.inject( queue, idOf( app, "password" ), "2:" + password, agent );
        // inject only queues the work and returns, so the click may not have happened yet.
        app.inject( queue, ok, "3:", agent );
        boolean welcomed = false;
        // Polls match every 100 ms, for up to five seconds, until the label shows the welcome.
        for (int i = 0; i < 50 && !welcomed; i++) {
            Thread.sleep( 100 );
            welcomed = app.match( queue, status, "6:Welcome " + userName, agent );
        }
        System.out.println( "welcomed " + welcomed );
        app.getText( queue, agent, status );
        app.getScreenBounds( queue, agent, ok );
        app.getItemWindow( queue, agent, ok );

        // Once the window is disposed, the helper is given up to five seconds to drop it.
        SwingUtilities.invokeAndWait( () -> frame[0].dispose() );
        for (int i = 0; i < 50 && jho.findApplicationWindow( frame[0] ) != null; i++) {
            Thread.sleep( 100 );
        }
        System.out.println( "removed " + (jho.findApplicationWindow( frame[0] ) == null) );
        // exit ends the JVM, because AWT threads stay alive after a window has been shown.
        System.exit( 0 );
    }
}
