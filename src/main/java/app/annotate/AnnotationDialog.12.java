package app.annotate;
import java.awt.CheckboxGroup;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.StringTokenizer;
import ji.awt.PointList;
import ji.awt.PathPoint;
import ji.awt.Rect;
import ji.document.DocumentPanel;
import app.image.Image2;
import app.image.DecodeParams;
import ji.io.Log;
import ji.secure.SecurityOptions;
import ji.util.AppUtil;
import ji.util.MathUtil;
import ji.util.Environment;
import ji.util.FeatureFlags;
import ji.v1event.ProgressListener;
import ji.v1event.EventFlag;

public class AnnotationDialog
{
	private AnnotationContext	host;

	private boolean				dirty2		= false;
	private double				zoom;

	private boolean				busy2		= false;
	private boolean				busy3		= false;

	private static int			s_handleSize2	= 10;

	private int					activeHandle	= -1;

	private long				s_lastTime	= -1;

	private int					handleIndex	= -1;

	private Image2				canvas		= null;

	private int					arrowLength	= 40;

	private int					labelY		= 40;

	private int					handleSize	= 20;

	private boolean				isSelectable	= true;


	private boolean				autoSize	= true;

	private boolean				painting	= false;

	private boolean				busy		= false;

	private boolean				dirty		= false;

	private boolean				moved		= false;

	private boolean				isPolygon	= false;

	private int					clickCount	= 0;

	private static int			moveTolerance	= 2;

	private int					mouseX		= -1;

	private int					mouseY		= -1;

	private long				m_lastEvent	= 0;

	private Thread				paintThread	= null;

	private ChoiceListener		itemListener	= null;

	private CheckboxGroup		group		= null;

	private Label				statusLabel	= null;

	private Label				statusLabel2	= null;

	private int					fontSize	= 0;

	private int					anchor		= 0;

	private boolean				dragging	= false;

	private AnnotationMarker	startHandle	= null;

	private AnnotationMarker	endHandle	= null;

	private AnnotationMarker	addTool		= null;

	private String				logName		= null;

	private int					editMode2	= 0;

	private boolean				dirty3		= false;
	
	private static Object lock = new Object();

	/**
	 * Applies the "annotationDefaults" property (type{name=value;...}...) to the given annotation.
	 * 
	 * @param annot
	 */
	private final void applyAnnotationDefaults(Annotation annot, String m_annotationDefaults, DocumentPanel document, String type, boolean showAlert) throws Exception
	{
		String detail = null;
		boolean done = false;

		try
		{
			if (annot != null && m_annotationDefaults != null)
			{
				// Editability is set from flag 127 before parsing, whenever both the annotation
				// and the defaults are present.
				annot.setEditable(!FeatureFlags.isSet(127));

				// Splitting on "}" leaves each entry as "type{name=value;...". A missing "{" is
				// therefore a syntax error that stops all parsing.
				StringTokenizer st = new StringTokenizer(m_annotationDefaults, "}");

				while (st.hasMoreElements())
				{
					String t = st.nextToken();

					int p = t.indexOf("{");

					if (p == -1)
					{
						detail = translate(1173);
						break;
					}

					String s1 = t.substring(0, p);
					String s2 = t.substring(p + 1, t.length());

					s1 = s1.trim();

					if (AppUtil.isBlank(s1))
					{
						continue;
					}
					else
					{
						boolean match = annot.matchesType(s1);

						if (match == false && s1.equals("all") == false)
						{
							// A type that does not match still counts as handled, so the
							// empty-property check below does not fire.
							done = true;

							Log.log(this.logName, new StringBuffer("annotationDefaults specified type '").append(s1).append("' did not match annotation item.").toString());

							continue;
						}
						else
						{
							Log.log(this.logName, new StringBuffer("annotationDefaults specified type '").append(s1).append("' is matched.").toString());
							
						}
					}


					StringTokenizer attributes = new StringTokenizer(s2.trim(), ";");

					while (attributes.hasMoreElements())
					{
						t = attributes.nextToken();

						p = t.indexOf('=');

						if (p == -1)
						{
							detail = translate(1173);
							break;
						}

						String name = t.substring(0, p).trim();
						String value = t.substring(p + 1, t.length()).trim();

						if (AppUtil.isBlank(name) == false && AppUtil.isBlank(value) == false)
						{
							// burnable accepts only true or false, in any case. Any other value
							// records an error, the rest of the entry is still parsed, and parsing
							// then stops.
							if ((type == null || type.equalsIgnoreCase(name)) && name.equalsIgnoreCase("burnable"))
							{
								Log.log(this.logName, new StringBuffer("annotationDefaults specified attribute '").append(name).append("' is matched.").toString());
								
								if (value.equalsIgnoreCase("true"))
								{
									annot.setBurnable(true);

									done = true;

									Log.log(this.logName, "annotationDefaults setting burnable=true");
								}
								else if (value.equalsIgnoreCase("false"))
								{
									annot.setBurnable(false);

									done = true;

									Log.log(this.logName, "annotationDefaults setting burnable=false");
								}
								else
								{
									detail = new StringBuffer("annotationDefaults, ").append(name).append("=").append(value).append(": ").append(translate(1172)).toString();

									Log.log(this.logName, new StringBuffer("annotationDefaults: attribute value '").append(value).append("' is unknown for attribute '").append(name).append("'").toString());
								}
							}

							// Only an "init" attribute gets past here, and only when type is null
							// or equals it. Every other name, burnable included, is logged as
							// unrecognised.
							if (type != null && type.equalsIgnoreCase(name) == false || name.equalsIgnoreCase("init") == false)
							{
								Log.log(this.logName, new StringBuffer("annotationDefaults unrecognised attribute name '").append(name).append("'").toString());

								continue;
							}

							boolean error = false;

							// init is applied only when the document's lookup count is exactly 2.
							// A null security object skips it without an error.
							if (document.lookupCount() == 2)
							{
								SecurityOptions security = annot.getSecurity();

								if (security != null)
								{
									t = value;

									// Only a quoted value of at least 13 characters is accepted.
									// Six single-digit flags with commas and quotes, as in
									// '1,0,1,1,0,0', are exactly 13.
									if (t.length() >= 13 && (t.startsWith("\"") && t.endsWith("\"") || t.startsWith("'") && t.endsWith("'")))
									{
										done = true;

										t = t.substring(1, t.length() - 1);

										if (AppUtil.isBlank(t) == false && t.indexOf(",") > -1)
										{
											StringTokenizer values = new StringTokenizer(t, ",");

											int count = 0;

											// Flags map in order to options A to F, and each must
											// be 0 or 1. Options set before a bad flag stay set.
											while (values.hasMoreElements() && count < 6)
											{
												boolean b = false;

												t = values.nextToken();

												if (AppUtil.isBlank(t))
												{
													error = true;

													Log.log(this.logName, "annotationDefaults: invalid value for init parameter");
													break;
												}
												else
												{
													t = t.trim();

													try
													{
														int n = Integer.parseInt(t);

														if (n == 0)
														{
															b = false;
														}
														else if (n == 1)
														{
															b = true;
														}
														else
														{
															error = true;

															Log.log(this.logName, "annotationDefaults: invalid value for init parameter");
															break;
														}

													}
													catch (NumberFormatException exc)
													{
														error = true;

														Log.log(this.logName, "annotationDefaults: invalid value for init parameter");
														break;
													}

												}

												switch (count)
												{
												case 0:
													security.setOptionA(b);
													break;
												case 1:
													security.setOptionB(b);
													break;
												case 2:
													security.setOptionC(b);
													break;
												case 3:
													security.setOptionD(b);
													break;
												case 4:
													security.setOptionE(b);
													break;
												case 5:
													security.setOptionF(b);
													break;
												}

												count++;
											}

											// A seventh flag makes the whole value an error.
											if (values.hasMoreElements())
											{
												// Too many parameters

												error = true;

												Log.log(this.logName, "annotationDefaults: invalid value for init parameter");
											}
										}
										else
										{
											error = true;

											Log.log(this.logName, "annotationDefaults: invalid value for init parameter");
										}
									}
									else
									{
										error = true;

										Log.log(this.logName, "annotationDefaults: invalid value for init parameter");
									}
								}
							}
							else
							{
								error = true;

								Log.log(this.logName, "annotationDefaults: invalid value for init parameter");
							}

							if (error)
							{
								detail = translate(1193);
							}
						}
					}

					// The first error in an entry ends parsing of all later entries.
					if (detail != null)
					{
						break;
					}
				} // End while (st.hasMoreElements())

			} // End: if (annot != null && m_annotationDefaults != null)

			// When nothing was applied but the document has a burn URL, the property is reported
			// as empty unless document flag 21 is set.
			if (detail == null && done == false && document != null && document.getAnnotationBurnUrl() != null)
			{
				if (document.hasFlag(21) == false)
				{
					detail = translate(1174);

					Log.log(this.logName, "annotationDefaults: Empty property value");
				}
			}

			if (detail != null)
			{
				try
				{
					// Truncating to 70 characters is best effort. If it fails, the full text is
					// kept.
					detail = AppUtil.truncate(detail, 70);
				}
				catch (Exception localException1)
				{
				}

				detail = new StringBuffer(String.valueOf(detail)).append("\n").append(translate(1175)).append(" '").append("annotationDefaults").append("'").toString();

				throw new Exception(detail);
			}
		}
		catch (Exception exc)
		{
			// The exception is always rethrown after being reported or logged, so callers see
			// every failure.
			if (showAlert)
			{
				AppUtil.reportError(exc, translate(569), document, 120, null, this.logName);
			}
			else
			{
				AppUtil.logError(exc);
			}
			throw exc;
		}
	}

	/**
	 * Loads the Filenet security interface class named by the document (or the default class).
	 * 
	 * @param m_logName
	 * @param document
	 * @return the security object, or null if loading failed
	 */
	private final FilenetSecurity loadFilenetSecurity(String m_logName, DocumentPanel document)
	{
		FilenetSecurity security = null;

		Class c = null;

		// The class name comes from the document's cache path. When that is blank, the default WCM
		// security interface class is used.
		String name = document.getCachePath();

		if (AppUtil.isBlank(name))
		{
			name = "com.filenet.wcm.apps.client.securityDlg.WcmSecurityInterface";
		}

		try
		{
			if (AppUtil.isLoggingEnabled())
			{
				Log.logMessage(m_logName, new StringBuffer("Loading ").append(name).append("...").toString());
			}

			c = Class.forName(name);

			// Load failures are logged and give null rather than throwing.
			security = new FilenetSecurity(c, m_logName);
		}
		catch (Exception exc)
		{
			Log.logMessage(m_logName, new StringBuffer("Failed to load Filenet CE Security library: ").append(name).toString());

			Log.logException(m_logName, exc);
		}

		return security;
	}

	/**
	 * Loads the custom security class named by the document.
	 * 
	 * @param m_logName used to debug into the annotation log
	 * @param document current DocumentPanel
	 * @return the custom security object. May return null if unable to load.
	 */
	private final CustomSecurity loadCustomSecurity(String m_logName, DocumentPanel document)
	{
		CustomSecurity security = null;

		Class c = null;
		String name = document.getCachePath();

		// No class name means no custom security, and null is returned without logging.
		if (AppUtil.isBlank(name))
		{
			return null;
		}

		try
		{
			if (AppUtil.isLoggingEnabled())
			{
				Log.logMessage(m_logName, new StringBuffer("Loading ").append(name).append("...").toString());
			}

			c = Class.forName(name);

			security = new CustomSecurity(c, m_logName);

		}
		catch (Exception exc)
		{
			Log.logMessage(m_logName, new StringBuffer("Failed to load Custom Security library: ").append(name).toString());

			Log.logException(m_logName, exc);
		}

		return security;
	}

	private final void refreshCanvas()
	{
		try
		{
			// Any exception, including one from a null canvas, is ignored.
			canvas.setRepaint(true);
		}
		catch (Exception localException1)
		{
		}
	}

	/**
	 * Checks whether the item is too large; oversized items are handed on and not added to the set.
	 * 
	 * @param item
	 * @param annotations
	 * @return true if the item was not added to the set
	 */
	public boolean checkOversize(Annotation item, AnnotationSet annotations)
	{
		// A handed-off item is dispatched as event 21 with the active handle and returns true
		// without being added. Everything else, including a null item, is added and returns false.
		if (item != null)
		{
			item.setHighlighted(false);

			this.busy = true;

			int type = item.getType();

			if (type == 7)
			{
				// A type 7 item is handed off only when it has a name. An unnamed one is added
				// without a size check.
				if (AppUtil.isBlank(item.getName()) == false)
				{
					canvas.dispatch(new EventFlag(canvas, 21, this.activeHandle));

					return true;
				}
			}
			else if (type == 9)
			{
				canvas.dispatch(new EventFlag(canvas, 21, this.activeHandle));

				return true;
			}
			else if (item.getShape() == 8)
			{
				canvas.dispatch(new EventFlag(canvas, 21, this.activeHandle));

				return true;
			}
			else
			{
				if (type == 3 || type == 6)
				{
					if (item.getPolygon() != null)
					{
						PointList polygon = item.getPolygon();

						if (polygon.size() > 0)
						{
							Rectangle rect = polygon.getBoundingBox();

							if (rect != null)
							{
								// Polygon types are measured by the bounding box of their points.
								// An empty or missing polygon is added unchecked.
								if (rect.width > Environment.maxSize || rect.height > Environment.maxSize)
								{
									this.addEntry(item);

									canvas.dispatch(new EventFlag(canvas, 21, this.activeHandle));

									return true;
								}
							}
						}

					}
				}
				else
				{
					Rect rect = item.getBounds();

					if (rect != null)
					{
						// Other types use their bounds. Either side over Environment.maxSize
						// counts as oversized.
						if (rect.width > Environment.maxSize || rect.height > Environment.maxSize)
						{
							this.addEntry(item);

							canvas.dispatch(new EventFlag(canvas, 21, this.activeHandle));

							return true;
						}
					}
				}
			}
		}

		annotations.add(item);

		return false;
	}

	public final boolean isBusy()
	{
		boolean busy2 = false;

		if (this.host != null)
		{
			busy2 = this.host.isActive();
		}

		// Busy while a paint thread exists, the host is active, or painting is under way.
		return (paintThread != null) || busy2 || painting;
	}

	/**
	 * Deselects the active annotation and resets the gesture state.
	 */
	public void clearSelection2()
	{
		this.isSending();

		// Event 20 is sent only when a handle is active, but the mouse position is reset
		// regardless.
		if (this.activeHandle >= 0)
		{
			canvas.dispatch(new EventFlag(canvas, 20, this.activeHandle));

			this.activeHandle = -1;
			this.handleIndex = -1;
			this.isPolygon = false;

			s_lastTime = -1;
		}

		// With -1, the next hasMovedBeyondTolerance call always reports a move.
		this.mouseX = -1;
		this.mouseY = -1;
	}

	/**
	 * Handles a multiple-click gesture on the active annotation.
	 * 
	 * @param scale
	 * @param pageLayer
	 * @param g
	 * @param x
	 * @param y
	 * @param item
	 * @param clicks
	 * @param pageIndex
	 * @param loading
	 * @param document
	 * @param listener
	 * @return true if the gesture was consumed
	 */
	public boolean handleGesture(DecodeParams scale, int pageLayer, Graphics g, int x, int y, Annotation item, int clicks, int pageIndex, boolean loading, DocumentPanel document,
			ProgressListener listener)
	{
		boolean rect1 = false;

		if (this.activeHandle < 0)
		{
			return rect1;
		}

		// Only multiple clicks are processed here. Single clicks go through the other overload.
		if (clicks > 1)
		{
			rect1 = processGesture(scale, pageLayer, g, x, y, item, clicks, pageIndex, loading, document, listener);
		}

		return rect1;
	}

	/**
	 * Handles a single-click gesture on the active annotation.
	 * 
	 * @param scale DecodeParams (scale) parameters
	 * @param pageLayer Page layer
	 * @param g Graphics context (to paint into)
	 * @param x Mouse cursor x position
	 * @param y Mouse cursor y position
	 * @param item Annotation (object) to process gesture
	 * @param pageIndex page index
	 * @param loading true if loading operation is active
	 * @param document DocumentPanel (parent object)
	 * @param listener ProgressListener to report events to
	 * @return true if the gesture was consumed
	 */
	public boolean handleGesture(DecodeParams scale, int pageLayer, Graphics g, int x, int y, Annotation item, int pageIndex, boolean loading, DocumentPanel document, ProgressListener listener)
	{
		boolean rect1 = false;

		if (this.activeHandle < 0)
		{
			return rect1;
		}

		rect1 = processGesture(scale, pageLayer, g, x, y, item, 1, pageIndex, loading, document, listener);

		return rect1;
	}

	public boolean isIdle()
	{
		return !this.autoSize;
	}

	/**
	 * Page width corrected for non-square pixels.
	 * 
	 * @param parms
	 * @return
	 */
	static final int scaledWidth(DecodeParams parms)
	{
		int w = 0;

		// Only the dimension with the smaller pixel is stretched by the pixel ratio. For example,
		// pixelWidth 1, pixelHeight 2 and baseWidth 100 give a width of 200, and the height is
		// unchanged.
		if (parms.pixelWidth == parms.pixelHeight)
		{
			w = parms.baseWidth;
		}
		else if (parms.pixelWidth > parms.pixelHeight)
		{
			w = parms.baseWidth;
		}
		else
		{
			w = (int) (parms.baseWidth * parms.pixelHeight / parms.pixelWidth);
		}

		return w;
	}

	/**
	 * Page height corrected for non-square pixels.
	 * 
	 * @param parms
	 * @return
	 */
	static final int scaledHeight(DecodeParams parms)
	{
		int h = 0;

		if (parms.pixelWidth == parms.pixelHeight)
		{
			h = parms.baseHeight;
		}
		else if (parms.pixelWidth > parms.pixelHeight)
		{
			// For example, pixelWidth 200, pixelHeight 100 and baseHeight 300 give 600.
			h = (int) (parms.baseHeight * parms.pixelWidth / parms.pixelHeight);
		}
		else
		{
			h = parms.baseHeight;
		}

		return h;
	}

	private final void fireChangeEvent()
	{
		try
		{
			if (canvas != null)
				canvas.dispatch(new EventFlag(canvas, 23, canvas.getPageIndex()));
		}
		catch (Exception localException1)
		{
		}
	}

	/**
	 * Process a mouse gesture interaction (with an <i>existing</i> Annotation element) and fires a change event when the
	 * handle index changed.
	 * 
	 * @param scale current DecodeParams (scale)
	 * @param pageLayer page layer
	 * @param g Graphics object
	 * @param x horizontal mouse position
	 * @param y vertical mouse position
	 * @param item the item to be processed
	 * @param clicks mouse click count
	 * @param pageIndex page index
	 * @param loading annotation layer is loading existing annotations
	 * @param document the DocumentPanel object
	 * @param listener optional progress listener
	 * @return true if the gesture was consumed
	 */
	private boolean processGesture(DecodeParams scale, int pageLayer, Graphics g, int x, int y, Annotation item, int clicks, int pageIndex, boolean loading, DocumentPanel document, ProgressListener listener)
	{
		int originalHandle = handleIndex;

		boolean rect = applyGesture(scale, pageLayer, g, x, y, item, clicks, pageIndex, loading, document, listener);

		// A change event fires only when the handle index moved, for example from -1 to 1 on the
		// first click.
		if (handleIndex != originalHandle)
		{
			fireChangeEvent();
		}

		return rect;
	}

	/**
	 * Applies a gesture at the given position to the item, depending on its type.
	 */
	private boolean applyGesture(DecodeParams scale, int pageLayer, Graphics g, int x, int y, Annotation item, int clicks, int pageIndex, boolean loading, DocumentPanel document, ProgressListener listener)
	{
		boolean rect = false;

		try
		{
			
			item.setBusy(false);

			// Coordinates are clamped to the scaled page size only from above. Negative values
			// pass through.
			x = Math.min(x, scaledWidth(scale));
			y = Math.min(y, scaledHeight(scale));

			int pageX = adjustX(scale, x, pageLayer);
			int pageY = adjustY(scale, y, pageLayer);

			item.setStarted(true);

			// The start position keeps the clamped view coordinates, while the geometry below uses
			// the adjusted page coordinates.
			item.setStartX(x);
			item.setStartY(y);

			boolean topLeft = true;

			// pageRotate is 0 only when flipping is enabled and the edit mode is not active.
			// Otherwise, placed items get their depth set to the negative page index.
			int pageRotate = AppUtil.isFlipEnabled() && !AppUtil.isModeActive(this.editMode2) ? 0 : 1;
			
			switch (item.getType())
			{

				case 1:
				{
					// The first click creates a 1x1 box and moves to handle 1. Later clicks only
					// repaint.
					if (this.handleIndex <= 0)
					{
						item.setBounds(new Rect(pageX, pageY, 1L, 1L));

						this.handleIndex = 1;

						break;
					}
					
					if (this.handleIndex == 1)
					{
						refreshCanvas();
					}

					break;
				}

				case 2:
				{
					if (this.handleIndex <= 0)
					{
						item.setStartHandle(new PathPoint(pageX, pageY));

						item.setEndPoint(1L, 1L);

						this.handleIndex = 1;

						break;
					}

					if (this.handleIndex == 1)
					{
						refreshCanvas();
					}

					break;
				}

				case 3:
				case 6:
				{
					if (item.getShape() == 8)
					{
						// Moving a shape 8 item returns true at once and clears dirty and moved
						// itself.
						if (AppUtil.useRotationScale() && document.hasUnsavedChanges())
						{
							item.setMove(item.computeMove(pageX, pageY, MathUtil.scale(AppUtil.getZoomX(), scale.pixelWidth), MathUtil.scale(AppUtil.getZoomX(), scale.pixelWidth)));
						}
						else
						{
							item.setMove(item.computeMove(pageX, pageY, AppUtil.getOffsetX(), AppUtil.getOffsetY()));
						}

						this.dirty = false;
						this.moved = false;

						return true;
					}

					if (this.handleIndex <= 0)
					{
						PointList points = item.getPolygon();

						int pointCount = points.size();

						// With fewer than two points, the polygon starts as two coincident points
						// at the click. Otherwise the first two points are moved there and the
						// rest are kept.
						if (pointCount < 2)
						{
							PointList poly = new PointList();

							poly.add(new PathPoint(pageX, pageY));
							poly.add(new PathPoint(pageX, pageY));

							item.setPolygon((Polygon) new PointList(poly));

							this.handleIndex = 1;
						}
						else if (pointCount > 0)
						{

							int[] xt = points.xs();
							int[] yt = points.ys();

							xt[0] = pageX;
							yt[0] = pageY;
							xt[1] = pageX;
							yt[1] = pageY;

							item.setPolygon((Polygon) new PointList(xt, yt, pointCount));

							this.handleIndex = 1;
						}

						break;
					}

					// Multiple clicks only repaint and add no point.
					if (clicks > 1)
					{
						refreshCanvas();

						break;
					}

					PointList points = item.getPolygon();

					int pointCount = points.size();

					if (pointCount > 0)
					{

						if (this.isPolygon)
						{
							// The point limit applies only in polygon mode. A limit of 0 or less
							// means no limit, and a full polygon returns false.
							int max = AppUtil.getMaxPoints();

							if (max > 0 && pointCount >= max)
							{
								return rect;
							}
						}

						int xt[] = points.xs();
						int yt[] = points.ys();

						// Outside polygon mode, a click in the 6x6 box around the first point only
						// repaints and adds nothing.
						if (new Rect(xt[0] - 3, yt[0] - 3, 6L, 6L).contains(pageX, pageY) && this.isPolygon == false)
						{
							refreshCanvas();

							break;
						}

						boolean match = false;

						int end = pointCount - 1;

						int px = 2;

						if (this.isPolygon == false)
						{
							// A click within 2 pixels of any vertex except the last drops the last
							// point.
							for (int i = 0; i < end; i++)
							{
								if (new Rect(xt[i] - px, yt[i] - px, 2 * px, 2 * px).contains(pageX, pageY))
								{
									match = true;
									break;
								}
							}
						}

						boolean add = false;

						if (match && this.isPolygon == false)
						{
							item.setPolygon((Polygon) new PointList(xt, yt, pointCount - 1));

							refreshCanvas();

						}
						else
						{
							boolean ok = true;

							if (this.isPolygon)
							{
								// The distance is converted to screen pixels by zoom. At zoom 2.0,
								// a move of 1 page pixel becomes 2 and is ignored.
								int deltaX = (int) (Math.abs(pageX - xt[xt.length - 1]) * this.zoom);
								int deltaY = (int) (Math.abs(pageY - yt[yt.length - 1]) * this.zoom);

								// Ignore points too close to the last one
								if (deltaX < 3 && deltaY < 3)
								{
									ok = false;
								}
							}

							if (ok)
							{

								// A double line with 3 points sets its centre, and a pair with 2
								// points sets its length as span over scale. Neither adds a point.
								if (item.isDoubleLine() && pointCount == 3)
								{
									item.setCenter(item.getLastVertex());

									refreshCanvas();

								}
								else if (item.isPair() && pointCount == 2)
								{
									item.setLength(item.getSpan() / scale.getScale());

								}
								else
								{
									points.add(new PathPoint(pageX, pageY));

									item.setPolygon((Polygon) new PointList(points));

									// handleIndex counts placed points, so each added point moves
									// it on by one.
									this.handleIndex = this.handleIndex + 1;

								}

							}

						}

						// In polygon mode the click is always consumed.
						if (this.isPolygon)
						{
							return true;
						}

					}

					break;
				}

				case 4:
				case 5:
				{
					if (this.handleIndex <= 0)
					{
						item.setStartHandle(new PathPoint(pageX, pageY));

						item.setEndHandle(new PathPoint(pageX, pageY));

						this.handleIndex = 1;

						break;
					}

					if (this.handleIndex == 1)
					{
						refreshCanvas();
					}

					break;
				}

				case 7:
				{
					if (item.isFreehand())
					{
						if (this.handleIndex <= 0)
						{
							item.setRect(new Rect(pageX, pageY, 1L, 1L));

							this.handleIndex = 1;

							item.setStartHandle(new PathPoint(pageX, pageY));

							if (pageRotate != 0)
							{
								item.setDepth(-pageIndex);
							}

							item.setLayer(pageLayer);

							item.setRotated(loading);

							break;
						}

						if (this.handleIndex == 1)
						{
							// The rectangle is normalized so x and y are its top-left. End point
							// (100,100) and click (80,130) give (80,100,20,30), which is kept.
							PathPoint startPt = item.getEndPoint();

							long w = Math.abs(pageX - startPt.x);
							long h = Math.abs(pageY - startPt.y);

							if (pageX < startPt.x)
							{
								startPt.x = pageX;
							}

							if (pageY < startPt.y)
							{
								startPt.y = pageY;
							}

							item.setRect(new Rect(startPt.x, startPt.y, w, h));

							// A clickCount of 6 satisfies the clickCount > 5 test in checkGesture.
							this.clickCount = 6;

							// A stroke under 20 in either dimension is finished instead of kept.
							if (w >= 20 && h >= 20)
							{
								item.setFixed(false);
								item.setAnimated(false);
							}
							else
							{
								// Too small: discard the stroke
								item.finish();
							}

							item.setPosition(canvas.getCursorPos());

							this.autoSize = false;

							return true;
						}

						break;
					}
					else if (this.autoSize)
					{
						// With autoSize set, the first click places the item and clears autoSize.
						// Later clicks move it to the cursor.
						item.setStartHandle(new PathPoint(pageX, pageY));

						if (pageRotate != 0)
						{
							item.setDepth(-pageIndex);
						}

						item.setLayer(pageLayer);

						item.setRotated(loading);

						this.dirty = false;
						this.moved = false;

						this.autoSize = false;

						return true;
					}
					else
					{
						item.setPosition(canvas.getCursorPos());

						isSending();

						refreshCanvas();

						break;
					}

				}

				case 9:
				{
					if (this.autoSize)
					{
						item.setStartHandle(new PathPoint(pageX, pageY));

						if (pageRotate != 0)
						{
							item.setDepth(-pageIndex);
						}

						item.setLayer(pageLayer);

						item.setRotated(loading);

						this.dirty = false;
						this.moved = false;

						this.autoSize = false;

						try
						{
							// A failure to dispatch the change event does not stop placement.
							canvas.dispatch(new EventFlag(canvas, 23, canvas.getPageIndex()));
						}
						catch (Exception localException4)
						{
						}

						return true;
					}

					refreshCanvas();

					break;
				}

				default:
				{
					break;
				}

			}// End: switch (type)

			// Reached only through break. Early returns skip this reset.
			this.dirty = false;
			this.moved = false;

			return rect;
		}
		catch (Exception exc)
		{
			// An exception returns false, with dirty and moved left as they were.
			if (AppUtil.isDebugMode())
			{
				exc.printStackTrace();
			}
		}

		return rect;
	}

	/**
	 * Continues a gesture on the active annotation when the item's state requires it.
	 * 
	 * @param scale current DecodeParams (scale)
	 * @param pageLayer page layer
	 * @param g Graphics object
	 * @param x horizontal mouse position
	 * @param y vertical mouse position
	 * @param item Existing annotation item to be processed
	 * @param pageIndex page index
	 * @param loading annotation layer is loading existing annotations
	 * @param document the DocumentPanel object
	 * @param listener optional progress listener
	 * @return true if the gesture was consumed
	 */
	public boolean checkGesture(DecodeParams scale, int pageLayer, Graphics g, int x, int y, Annotation item, int pageIndex, boolean loading, DocumentPanel document, ProgressListener listener)
	{
		boolean rect = false;

		if (this.activeHandle < 0)
		{
			return rect;
		}

		int handle = 1;

		item.setBusy(false);

		// Shapes 8 and 9 are consumed without processing.
		if (item.getShape() == 8)
		{
			return true;
		}

		if (item.getShape() == 9)
		{
			return true;
		}

		if (item.getShape() == 7 && item.isFreehand())
		{
			return processGesture(scale, pageLayer, g, x, y, item, handle, pageIndex, loading, document, listener);
		}

		if (this.isPolygon)
		{
			// In polygon mode, clicks of 2 send types 3 and 6 past their first point into the
			// multi-click branch, which repaints without adding a point.
			handle = 2;
		}

		if (this.dirty && this.clickCount > 5)
		{
			return processGesture(scale, pageLayer, g, x, y, item, handle, pageIndex, loading, document, listener);
		}
		
		if (this.isPolygon && this.moved)
		{
			return processGesture(scale, pageLayer, g, x, y, item, handle, pageIndex, loading, document, listener);
		}

		return rect;
	}
	
	/**
	 * @param scale
	 * @param pageLayer
	 * @param g
	 * @param x
	 * @param y
	 * @param item
	 * @param pageIndex
	 * @param loading
	 * @param document
	 * @param listener
	 * @return true if the gesture was consumed
	 */
	public boolean continueGesture(DecodeParams scale, int pageLayer, Graphics g, int x, int y, Annotation item, int pageIndex, boolean loading, DocumentPanel document, ProgressListener listener)
	{
		// Always treated as a single click.
		return processGesture(scale, pageLayer, g, x, y, item, 1, pageIndex, loading, document, listener);
	}

	/**
	 * Checks whether the position has moved more than the tolerance since the last recorded one, and records it if so.
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	private final boolean hasMovedBeyondTolerance(int x, int y)
	{
		int p = moveTolerance + 1;
		int q = moveTolerance + 1;

		// No recorded position counts as a move. With tolerance 2, going from (10,10) to (12,13)
		// is a move, since 3 > 2.
		if (this.mouseX >= 0)
		{
			p = x - this.mouseX;
		}

		if (this.mouseY >= 0)
		{
			q = y - this.mouseY;
		}

		if (Math.abs(p) > moveTolerance || Math.abs(q) > moveTolerance)
		{
			// The position is recorded only on a move, so small steps add up against the last
			// recorded point.
			this.mouseX = x;
			this.mouseY = y;

			return true;
		}

		return false;
	}

	/**
	 * Checks whether the given offsets exceed the move tolerance.
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	public final boolean isOutsideTolerance(int x, int y)
	{
		// Takes offsets, not positions. Values from -2 to 2 are inside the tolerance.
		if (Math.abs(x) > moveTolerance || Math.abs(y) > moveTolerance)
		{
			return true;
		}

		return false;
	}

	
}// End: class AnnotationDialog
