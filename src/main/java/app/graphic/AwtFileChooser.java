/*
 * Adapts an AWT FileDialog to the FileChooser interface. The dialog is created for the parent
 * frame in the constructor. The setters pass the title, colour, load or save mode, directory and
 * file to it, show displays it, and the getters then read back the directory and file the user
 * picked. Each method checks the dialog for null before using it.
 */
package app.graphic;

import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;

// class
public class AwtFileChooser implements FileChooser
{
	// data
	FileDialog dialog			= null;

	public AwtFileChooser( Frame parent )
	{
		dialog						= new FileDialog( parent );
	}
	public void				intialise()
	{
	}
	public void     		dispose()
	{
		if( dialog != null )
			dialog.dispose();
	}
	// setters
	public void				setParent( Component parentComp, String title )
	{
	}
	public void				setBackground( Color background )
	{
		if( dialog != null )
			dialog.setBackground( background );
	}
	public void				setTitle( String title )
	{
		if( dialog != null )
			dialog.setTitle( title );
	}
	public void				setMode( int mode )
	{
		int					awtMode						= FileDialog.LOAD;

		// mode 2 selects a save dialog, anything else loads
		if( mode == 2 )
			awtMode					= FileDialog.SAVE;
		if( dialog != null )
			dialog.setMode( awtMode );
	}
	public void				setDirectory( String directory )
	{
		if( dialog != null )
			dialog.setDirectory( directory );
	}
	public void				setFile( String file )
	{
		if( dialog != null )
			dialog.setFile( file );
	}
	// getters
	public String			getDirectory()
	{
		if( dialog != null )
			return dialog.getDirectory();
		else
			return null;
	}
	/**
	 * FileDialog also returns null here when the user closes it without choosing a file.
	 */
	public String			getFile()
	{
		if( dialog != null )
			return dialog.getFile();
		else
			return null;
	}
	// actions
	public void				show()
	{
		if( dialog != null )
			dialog.show();
	}
}
