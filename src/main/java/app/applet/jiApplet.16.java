package app.applet;
import java.awt.Rectangle;
import ji.document.Document;
import ji.io.Log;
import ji.util.Settings;
import ji.util.Flags;
import ji.v1base.jiAppletContainer;
import ji.v1event.ViewerEventListener;

/**
 * Script-facing wrapper around the viewer document. Every method logs a ">JS:" trace line and
 * touches the document only when isReady5() holds. Otherwise setters do nothing and getters return
 * fixed fallbacks.
 */
public class jiApplet extends jiAppletContainer implements ViewerEventListener
{

	/* instance values */
	private int annotationCount=0;

	Document document=null;
	private String acmRemove=null;
	private String annotationProperties=null;
	private String cacheDir2=null;
	private String printerName=null;
	
	/**
	 * Holds per-page rotations between initializeRotationArray, setRotationArray and
	 * applyRotationArray. It is null until the first successful initialize.
	 */
	int[] rotationArray = null;

	private boolean traceEnabled=false;
	String logTag=null;

	/**
	* set enhance mode of image
	* mode= 0;  //-1= enhancement;  0=none;  1=colourise;  2=levels;  3=levels+colourise;
	*/
	public void setEnhanceMode(int mode)
	{

		// The guard keeps the string concatenation from being built unless tracing flag 6 is set.
		// The prefix records traceEnabled, not whether tracing is active.
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setEnhance("+mode+")");

		if(isReady5())
		{
			// check for scanner mode with no auto enhance
			boolean bScannerMode = false;
			if(Flags.isSet(227))
			{
				if(mode==-1) bScannerMode=true;
			}

			// Out-of-range modes are clamped, not rejected. For example, 7 becomes 3
			// (levels+colourise) and -5 becomes 0.
			if(mode<0) mode = 0;
			if(mode>3) mode = 3;

			// Flag 227 lets -1 mean "enhancement on with mode 0", which survives the clamp below
			// as bScannerMode. Without flag 227, -1 clamps to 0 and switches enhancement off.
			if(bScannerMode==false && mode==0)
				document.setEnhancement(false, 0);
			else
				document.setEnhancement(true, mode);
		}


		if(Flags.isSet(227))
		{
			// refresh the display
			document.updateDisplay();

			if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setEnhance("+mode+") finished");
		}
	}


	/**
	* get enhance mode of image
	*/
	public int getEnhanceMode()
	{
		int retVal = 0;

		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getEnhanceMode()");

		if(isReady5())
		{
			if(document.isEnhancementEnabled()==true)
			{
				retVal = document.getEnhancementMode();

				//check for scanner mode with no auto enhance
				if(Flags.isSet(227))
				{
					// This is the reverse of the scanner-mode case in setEnhanceMode. With flag
					// 227, setEnhanceMode(-1) stores (true, 0), and this reports it back as -1.
					if(retVal==0) retVal=-1;
				}
			}
			else retVal = 0;
		}
		else retVal = 1;

		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getEnhanceMode() returning "+retVal);

		return(retVal);
	}


	public void setFlip(int flip)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setFlip("+flip+")");
		if(isReady5())
		{
			document.setFlip(flip);
		}
	}

	public int getFlip()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getFlip()");
		int r = 0;
		if(isReady5())
		{
			r = document.getFlip();
		}

		return(r);
	}


	public void setDocumentId(String r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setDocumentId("+r+")");
		if(isReady5()) document.setDocumentId(r);
	}

	public String getDocumentId()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getDocumentId()");
		if(isReady5())
		{
			// Returns an empty string, never null, while the document is not ready.
			return(document.getDocumentId());
		}
		else return("");
	}



	public void setAllowTextRubberband(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setAllowTextRubberband("+r+")");
		if(isReady5()) document.setAllowTextRubberband(r);
	}


	public void setRotationAll(int degs)
	{

		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setRotation("+degs+")");
		if(isReady5())
		{
			document.setRotationAll(degs);
		}
	}



	public void setRotation(int degs)
	{

		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setRotation("+degs+")");
		if(isReady5())
		{
			document.setRotation(degs);
		}
	}

	/**
	Set whether to show or hide the annotations in the viewer.
	@param r Show the annotations, yes or no.
	*/
	public final void setShowAnnotations(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setShowAnnotations("+r+")");
		if(isReady5()) document.setShowAnnotations(r);

	}

	/**
	Determine whether the annotations are visible or not.
	@return Whether the annotations are visible or not.
	*/
	public final boolean isShowAnnotations()
	{
		// Defaults to true, so callers see annotations as shown before the document is ready.
		boolean r = true;
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isShowAnnotations()");
		if(isReady5()) r = document.isShowAnnotations();
		return(r);
	}
	
	public void initializeRotationArray(int pages){
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: initializeRotationArray("+pages+")");
		if(isReady5()){
			try{
				// Allocation replaces any earlier array, so rotations staged before are lost; new
				// entries start at 0. A negative page count throws, the catch swallows it, and the
				// previous array stays.
				rotationArray = new int[pages];
			}catch(Exception ex){}
		}
	}
	
	public boolean setRotationArray(int degs, int index){
		
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setRotation("+degs+","+index+")");
		
		boolean success = false;
		
		if(isReady5()){
			try{
				// Only the upper bound is checked here. A negative index throws inside the try and
				// the method returns false.
				if(rotationArray != null && rotationArray.length > index){
					rotationArray[index] = degs;
					success = true;
				}
			}catch(Exception ex){}
		}		
		
		return success;
	}
	
	public void applyRotationArray(){
		try{
			// This method does not check isReady5(), only that the document exists. A null or
			// empty array is skipped without calling the document.
			if(rotationArray != null && rotationArray.length > 0 && document != null){
				document.applyRotations(rotationArray);
			}
		}catch(Exception ex){}
	}

	public int getRotation()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getRotation()");
		return(isReady5()?document.getRotation():0);
	}


	/**
	Get the rotation transformation to use with the document object.
	*/
	public final int getRotationTransformation(int pageIndex)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getRotationTransformation()");
		return(isReady5()?document.getRotationTransformation(pageIndex):0);
	}


	public final void rotateClockwise()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: rotateClockwise()");

		// The sum is passed on unwrapped, e.g. 270 becomes 360. Any normalising is left to the
		// document.
		if(isReady5()) document.setRotation(document.getRotation()+90);
	}


	public final void rotateAnticlockwise()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: rotateAnticlockwise()");
		if(isReady5()) document.setRotation(document.getRotation()-90);
	}


	public final void rotateCounterclockwise()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: rotateCounterclockwise()");
		// Delegates, so two trace lines are logged for one call.
		rotateAnticlockwise();
	}

	public final void rotate180()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: rotate180()");
		if(isReady5()) document.rotate180();
	}

	public void setScale(int s)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setScale("+s+")");

		if(isReady5())
		{
			// Public scale codes differ from document scale modes: 1 maps to 1 (fill screen), 2
			// maps to 0 (width) and any other value maps to 2 (percent). getScale reverses this,
			// so only 0, 1 and 2 round-trip; setScale(5) reads back as 0.
			switch(s)
			{
				case 1:
					document.setScaleMode(1);
					break;
				case 2:
					document.setScaleMode(0);
					break;
				default:
					document.setScaleMode(2);
					break;
			}

			// With flag 227 the display is refreshed after each scale change; without it no
			// explicit refresh is requested here.
			if(Flags.isSet(227))
			{
				// refresh the display
				document.updateDisplay();

				if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setScale("+s+") finished");
			}
		}
	}

	public int getScale()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getScale()");

		if(isReady5())
		{
			int scaleMode = document.getScaleMode();

			if(scaleMode==1) return(1);	// fill screen
			else if(scaleMode==0) return(2); //width of screen
			else return(0); //percent (0%)
		}
		else return(0);
	}


	public void setView(int s)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setView("+s+")");
		if(isReady5())
		{
			// Public view codes map to document scroll types as 0→0, 1→6, 2→5, 3→1, 4→3, 5→2, 6→4.
			// Codes outside 0..6 leave the scroll type unchanged. getView holds the inverse table,
			// so both switches must be edited together.
			switch(s)
			{
				case 0:						/**<  Default horizontal scrolling  */
					document.setScrollType(0);
					break;

				case 1:						/**<  Continuous scrolling  */
					document.setScrollType(6);
					break;

				case 2:						/**<  Continuous scrolling, page aligned  */
					document.setScrollType(5);
					break;

				case 3:						/**<  Horizontal scrolling  */
					document.setScrollType(1);
					break;

				case 4:						/**<  Horizontal scrolling, page aligned  */
					document.setScrollType(3);
					break;

				case 5:						/**<  Vertical scrolling  */
					document.setScrollType(2);
					break;

				case 6:	
					document.setScrollType(4);
					break;			/**<  Vertical scrolling, page aligned  */
			}

		}
	}

	public int getView()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getView()");
		int r = 0;
		if(isReady5())
		{
			// Scroll type 0 and any unlisted type fall through to view 0.
			switch(document.getScrollType())
			{
				case 1:r = 3;break;
				case 2:r = 5;break;
				case 6:r = 1;break;
				case 3:r = 4;break;
				case 4:r = 6;break;
				case 5:r = 2;break;
			}
		}

		return(r);
	}

	public void setScrollbars(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setScrollbars("+r+")");
		if(isReady5()) document.setScrollbars(r);
	}

	public boolean isScrollbars()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isScrollbars()");
		if(isReady5()) return(document.isScrollbars());
		else return false;
	}

	public void setDraggingEnabled(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setDraggingEnabled("+r+")");
		if(isReady5()) document.setDraggingEnabled(r);
	}


	public boolean isDraggingEnabled()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isDraggingEnabled()");
		if(isReady5()) return(document.isDraggingEnabled());
		else return false;
	}


	public void setAreaZoomEnabled(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setAreaZoomEnabled("+r+")");
		if(isReady5()) document.setAreaZoomEnabled(r);
	}

	public boolean isAreaZoomEnabled()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isAreaZoomEnabled()");
		if(isReady5()) return(document.isAreaZoomEnabled());
		else return false;
	}


	public void setAreaZoom(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setAreaZoom("+r+")");
		if(isReady5()) document.setAreaZoom(r);
	}

	public final void toggleAreaZoom()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: toggleAreaZoom()");
		if(isReady5()) document.toggleAreaZoom();
	}

	public boolean isAreaZoom()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isAreaZoom()");
		if(isReady5()) return(document.isAreaZoom());
		else return false;
	}


	public String getStates()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getStates()");
		if(isReady5()) return(document.getStates());
		else return("");
	}

	public void setStates(String s)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setStates("+s+")");
		
		if(isReady5())
		{
			document.setStates(s);
			if(Flags.isSet(227))
			{
				// refresh the display
				document.updateDisplay();
				if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setStates("+s+") finished");
			}
		}
		
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setStates("+s+") finished");
	}

	public void setStatusBar(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setStatusBar("+r+")");
		if(isReady5()) document.setStatusBar(r);
	}

	public boolean isStatusBar()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isStatusBar()");
		if(isReady5()) return(document.isStatusBar());
		else return false;
	}



	public void setPrinter(String name)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setPrinter("+name+")");

		if(isReady5()) document.setPrinter(name);


	}

	public void setPrintDialog(boolean p)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setPrintDialog("+p+")");
		if(isReady5()) document.setPrintDialog(p);
	}


	public boolean isPrintDialog()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isPrintDialog()");
		// Reports true before the document is ready, unlike the other boolean getters here, which
		// report false.
		if(isReady5()) return(document.isPrintDialog());
		else return true;
	}

	public void toggleMagnifier()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: toggleMagnifier()");
		if(isReady5())
		{
			boolean onOrOff = document.isMagnifier();
			onOrOff=!onOrOff; //toggle it
			// This flips the current state without touching the external flag, unlike setMagnifier
			// and setMagnifierInternal.
			document.showMagnifier(onOrOff);
		}
	}

	public void setMagnifier(boolean onOrOff)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setMagnifier("+onOrOff+")");

		if(isReady5())
		{
			// The external flag is recorded before the magnifier state changes, and the second
			// argument of setMagnifier matches it. setMagnifierInternal keeps the same order with
			// false.
			document.setMagnifierExternal(true);
			document.setMagnifier(onOrOff, true);
		}

	}

	public boolean isMagnifier()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isMagnifier()");
		if(isReady5()) return(document.isMagnifier());
		else return(false);
	}

	public void setMagnifierInternal(boolean onOrOff)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setMagnifierInternal("+onOrOff+")");
		if(isReady5())
		{
			document.setMagnifierExternal(false);
			document.setMagnifier(onOrOff, false);
		}
	}

	public void setMagFactor(int f)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setMagFactor("+f+")");
		if(isReady5()) document.setMagFactor(f);
	}

	public int getMagFactor()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getMagFactor()");
		if(isReady5()) return(document.getMagFactor());
		else return 0;
	}



	public void setMagBounds(int x, int y, int w, int h)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setMagBounds("+x+", "+y+", "+w+", "+h+")");
		if(isReady5()) document.setMagBounds(new Rectangle(x, y, w, h));
	}

	public void setPDFPixelDepth(int r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setPDFPixelDepth("+r+")");
		if(isReady5()) document.setPdfPixelDepth(r);
	}

	public int getPDFPixelDepth()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getPDFPixelDepth()");
		// Before the document is ready, the configured default from Settings is returned rather
		// than 0.
		if(isReady5()) return(document.getPdfPixelDepth());
		else return(Settings.defaultPdfPixelDepth);
	}

	public void setPDFResolution(int r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setPDFResolution("+r+")");
		if(isReady5()) document.setPdfResolution(r);
	}

	public int getPDFResolution()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getPDFResolution()");
		if(isReady5()) return(document.getPdfResolution());
		else return(Settings.defaultPdfResolution);
	}


	/**
	Enable or disable automatic limitation of the PDF resolution. */
	public void setAutoLimitPDFResolution(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setAutoLimitPDFResolution("+r+")");
		if(isReady5()) document.setAutoLimitPdfResolution(r);
	}

	/**
	Is automatic limitation of the PDF resolution enabled or not?
	*/
	public final boolean isAutoLimitPDFResolution()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isAutoLimitPDFResolution()");
		if(isReady5()) return(document.isAutoLimitPdfResolution());
		else return(Settings.defaultAutoLimitPdfResolution);
	}


	/**
	Set the memory value used when automatically limiting the PDF resolution.
	*/
	public final void setAutoLimitPDFMemoryValue(int r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setAutoLimitPDFMemoryValue("+r+")");
		if(isReady5()) document.setAutoLimitPdfMemoryValue(r);
	}


	/**
	See the comments under setAutoLimitPDFMemoryValue()
	*/
	public final int getAutoLimitPDFMemoryValue()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: getAutoLimitPDFMemoryValue()");
		if(isReady5()) return(document.getAutoLimitPdfMemoryValue());
		else return(Settings.defaultAutoLimitPdfMemoryValue);
	}



	/**
	Set whether the file buttons should be made visible or not in this viewer. Requires privileges.*/
	public void setFileButtons(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setFileButtons("+r+")");
		if(isReady5())
		{
			// Button visibility changes only with privileges. Without them the call is reported
			// and the document is left unchanged; the matching getters are not gated.
			if(Settings.hasPrivileges() ) document.setFileButtons(r);
			else reportJsPrivilegeError("setFileButtons");
		}
	}

	/**
	Get whether the file buttons are being shown or not in this viewer.*/
	public boolean isFileButtons()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isFileButtons()");
		if(isReady5()) return(document.isFileButtons());
		else return(false);
	}



	/**
	Set whether the print buttons should be made visible or not in this viewer.
	Requires privileges.*/
	public void setPrintButtons(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setPrintButtons("+r+")");
		if(isReady5())
		{
			if(Settings.hasPrivileges() ) document.setPrintButtons(r);
			else reportJsPrivilegeError("setPrintButtons");
		}
	}


	/**
	Get whether the print buttons are being shown or not in this viewer.*/
	public boolean isPrintButtons()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isPrintButtons()");
		if(isReady5()) return(document.isPrintButtons());
		else return(false);
	}

	/**
	Set whether the image buttons should be made visible or not in this viewer. Requires privileges.*/
	public void setImageButtons(boolean r)
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: setImageButtons("+r+")");
		if(isReady5())
		{
			if(Settings.hasPrivileges() ) document.setImageButtons(r);
			else reportJsPrivilegeError("setImageButtons");
		}
	}

	/**
	Get whether the image buttons are being shown or not in this viewer.*/
	public boolean isImageButtons()
	{
		if(Flags.isSet(6)) Log.debug(logTag, traceEnabled+">JS: isImageButtons()");
		if(isReady5()) return(document.isImageButtons());
		else return(false);
	}


}
