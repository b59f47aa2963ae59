/*
 * Reads and writes plain text on the system clipboard, fetched from the default toolkit on each
 * call.
 */
package ji.clip;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * The system clipboard through java.awt.datatransfer.
 */
public class jiJ2Clipboard implements ClipboardAccess
{
	private static Clipboard clipboard()
	{
		return Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	public void setClipboardText(String text) throws Exception
	{
		StringSelection s = new StringSelection(text);
		// The selection is also passed as its own clipboard owner.
		clipboard().setContents(s, s);
	}

	public String getClipboardText() throws Exception
	{
		Transferable t = clipboard().getContents(this);
		// Returns null when the clipboard is empty or holds no text flavour, as the interface
		// promises.
		if (t == null || !t.isDataFlavorSupported(DataFlavor.stringFlavor))
			return null;
		return (String) t.getTransferData(DataFlavor.stringFlavor);
	}
}
