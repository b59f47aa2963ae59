/*
 * Describes a file dialog that is configured through setters, shown, and then queried for the
 * chosen directory and file.
 */
package app.graphic;

import java.awt.Color;
import java.awt.Component;

// interface
public interface FileChooser
{
	public void				intialise();
	public void				dispose();
	// setters
	public void				setParent( Component parentComp, String classString );
	public void				setBackground( Color background );
	public void				setTitle( String title );
	public void				setMode( int mode );
	public void				setDirectory( String directory );
	public void				setFile( String file );
	// getters
	public String			getDirectory();
	public String			getFile();
	// actions
	public void				show();
}
