package app.annotate;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Label;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import ji.awt.AwtHelper;
import ji.awt.ItemMap;
import ji.awt.Rect;
import ji.document.DocumentPanel;
import app.graphic.ColorSelectionListener;
import app.image.Image2;
import ji.io.Log;
import ji.util.AppUtil;
import ji.util.FeatureFlags;
import ji.v1base.BaseDialog;
import ji.v1base.EditField;
import ji.v1base.jiPanel;

/**
 * This class owns the annotation edit dialog: its AWT components, their listeners, and the colour
 * and text sub-dialogs opened per annotation. close() and releaseDialogs() detach all of these.
 */
public class AnnotationDialog
{
	private static Object lock = new Object();
	private boolean m_active = false;
	private double m_scale;
	private int m_index;
	private Rect m_bounds;
	private Image2 m_image = null;
	private DocumentPanel m_document = null;
	private int m_layoutMode = 4;
	private static boolean ready = true;
	private boolean m_shown = false;
	private int m_selectedIndex = -1;
	private boolean m_modified = false;
	private ColorSelectionListener m_subDialog = null;
	private ItemMap m_dialogs = new ItemMap("jiAnnotateDialogs");
	private boolean m_closing = false;
	private boolean m_releasing = false;
	private ItemMap m_annotationMap = new ItemMap("jiAnnotate1");
	private BaseDialog m_dialog = null;
	private jiPanel m_panel = null;
	private EditField m_textField = null;
	private EditField m_csvField = null;
	private KeyAdapter m_key = null;
	private FocusAdapter m_focus = null;
	private ActionListener m_action = null;
	private MouseListener m_mouse = null;
	private WindowAdapter m_window = null;
	private ChoiceListener m_item = null;
	private Component m_lastComponent = null;
	private Button m_textFieldButton = null;
	private Button m_hiddenButton = null;
	private Checkbox m_checkbox1 = null;
	private Checkbox m_checkbox2 = null;
	private Checkbox m_checkbox3 = null;
	private Checkbox m_checkbox4 = null;
	private Checkbox m_checkbox5 = null;
	private CheckboxGroup m_checkboxGroup = null;
	private Button m_csvButton = null;
	private Button m_cancelButton = null;
	private jiPanel m_choicePanel = null;
	private Annotation m_annotation = null;
	private Label m_label1 = null;
	private Label m_label2 = null;
	private Label m_label3 = null;
	private Label m_choiceLabel = null;
	private Choice m_modeChoice = null;
	private Choice m_valueChoice = null;
	private Checkbox m_optionCheckbox = null;
	private EditField m_choiceField = null;
	private String m_savedText = null;
	private String m_savedDescription = null;
	private int m_current_annotation_id = -1;
	private String m_docKey = null;
	private boolean m_loaded = false;
	private ItemMap m_textListeners = null;

	private boolean isVersionTag(String s)
	{
		return s.equals("[version]");
	}

	private boolean isEmptyTag(String s)
	{
		return s.equals("[empty]");
	}

	private boolean isTypeTag(String s, int type)
	{
		// The tag is built from the lower-cased type name, so an upper-case tag never matches.
		return s.equals(typeTag(type));
	}

	// Builds the "[typename]" tag for an annotation type
	private String typeTag(int type)
	{
		return String.valueOf(String.valueOf(new StringBuffer("[").append(Annotation.typeName(type).toLowerCase()).append("]")));
	}

	// Renumbers the numbered annotations of the set, level by level
	private void numberAnnotations(AnnotationSet set)
	{
		int count = set.count();
		int numbered = 0;
		int maxLevel = -1;
		for (int i = 0; i < count; i++)
		{
			Annotation annotation = set.getAt(i);
			int level = annotation.level(0);
			if (annotation.isNumbered())
			{
				numbered++;
			}
			maxLevel = maxLevel < level ? level : maxLevel;
		}
		// Sequence values count down from the number of numbered annotations. With 3 numbered
		// annotations they get 3, 2 and 1 in visiting order.
		int sequence = numbered;
		// Levels run from 1 up, so annotations at level 0 are counted in the first loop but never
		// renumbered here.
		for (int level = 1; level <= maxLevel; level++)
		{
			ItemMap levelMap = set.getLevel(level, m_docKey);
			AwtHelper keys = levelMap.getValues();
			while (keys.hasMore())
			{
				Annotation annotation = (Annotation) levelMap.remove(keys.next());
				if (annotation.isNumbered())
				{
					int number = annotation.getNumber();
					if (FeatureFlags.isEnabled(257))
					{
						annotation.setSequence(sequence);
					}
					// The decrement happens whether or not the flag is set, so sequence values
					// stay tied to visiting order either way.
					sequence--;
					annotation.setNumberText("".concat(String.valueOf(String.valueOf(number))));
					// The document counter only ever rises, to the highest number seen, so later
					// numbering starts above it.
					if (AppUtil.getCounter(m_docKey) < number)
					{
						AppUtil.setCounter(m_docKey, number);
					}
				}
			}
		}
	}

	private void applyTypeText(Annotation annotation, String text, DocumentPanel document)
	{
		// "<type>" is replaced only when both the global switch and the document allow it.
		// Otherwise the text is stored verbatim, placeholder included.
		if (AppUtil.isTypeTextEnabled() && document.useTypeNames())
		{
			annotation.setDescription(AppUtil.replace(text, "<type>", Annotation.typeLabel(annotation.getType(), m_docKey)));
		}
		else
		{
			annotation.setDescription(text);
		}
	}

	// Builds the tooltip from a template with <user>, <date>, <creator>, ... placeholders
	public static void setCustomTooltip(Annotation annotation, String template, String defaultUser, String fallbackUser, DocumentPanel document)
	{
		if (AppUtil.isDebug())
		{
			Log.d(document.getId(),
					"Setting custom annotation tooltip for ".concat(String.valueOf(String.valueOf(annotation.toString()))));
		}
		if (template != null)
		{
			int openCount = 0;
			int closeCount = 0;
			for (int i = 0; i < template.length(); i++)
			{
				if (template.charAt(i) == '<')
				{
					openCount++;
				}
				else if (template.charAt(i) == '>')
				{
					closeCount++;
				}
			}
			// Equal counts of '<' and '>' are required but do not prove correct pairing. The
			// per-token check below catches a token with no '>' after the first one.
			if (openCount != closeCount)
			{
				if (AppUtil.isDebug())
				{
					Log.d(document.getId(),
							"Error setting custom annotation tooltip due to unmatched brackets in string: "
							.concat(String.valueOf(String.valueOf(template))));
				}
				return;
			}
			// StringTokenizer drops empty tokens, so a template starting with "<" makes its first
			// token a tag token, and "<<" never produces an empty tag.
			StringTokenizer tokenizer = new StringTokenizer(template, "<");
			StringBuffer buffer = new StringBuffer();
			int firstToken = 1;
			while (tokenizer.hasMoreTokens())
			{
				String token = tokenizer.nextToken();
				// Every token after the first must hold a closing bracket, otherwise the method
				// returns without setting a tooltip. For "By <user> on <date>" the tokens are "By
				// ", "user> on " and "date>", so the result is the name, " on ", then the date.
				String prefix = token.substring(0, token.length() - token.length());
				int indexOf = token.indexOf(">");
				if (indexOf > -1)
				{
					String tag = token.substring(0, indexOf);
					String rest = token.substring(indexOf + 1, token.length());
					buffer.append(prefix);
					if (tag.equalsIgnoreCase("user"))
					{
						// An annotation with no user adds nothing. An empty user name falls back
						// to defaultUser, then fallbackUser, then "".
						if (annotation.getUser() != null)
						{
							String user = annotation.getUser().getName();
							if (AppUtil.isEmpty(user))
							{
								if (!AppUtil.isEmpty(defaultUser))
								{
									user = defaultUser;
								}
								else if (!AppUtil.isEmpty(fallbackUser))
								{
									user = fallbackUser;
								}
								else
								{
									user = "";
								}
							}
							buffer.append(user);
						}
					}
					else if (tag.equalsIgnoreCase("date"))
					{
						// The modification date takes priority, and the creation date is used only
						// when it is absent. If both are null, the tag adds nothing.
						GregorianCalendar calendar = annotation.getModifiedDate();
						if (calendar == null)
						{
							calendar = annotation.getCreatedDate();
						}
						if (calendar != null)
						{
							buffer.append(AppUtil.formatDateTime(calendar, true));
						}
					}
					else if (tag.equalsIgnoreCase("dateonly"))
					{
						GregorianCalendar calendar = annotation.getModifiedDate();
						if (calendar == null)
						{
							calendar = annotation.getCreatedDate();
						}
						if (calendar != null)
						{
							buffer.append(AppUtil.formatDate(calendar, true));
						}
					}
					else if (tag.equalsIgnoreCase("creator"))
					{
						if (annotation.hasCreator())
						{
							buffer.append(annotation.getCreator());
						}
					}
					else if (tag.equalsIgnoreCase("createdate"))
					{
						GregorianCalendar calendar = annotation.getCreatedDate();
						if (calendar != null)
						{
							buffer.append(AppUtil.formatDateTime(calendar, true));
						}
					}
					else if (tag.equalsIgnoreCase("createdateonly"))
					{
						GregorianCalendar calendar = annotation.getCreatedDate();
						if (calendar != null)
						{
							buffer.append(AppUtil.formatDate(calendar, true));
						}
					}
					else if (tag.equalsIgnoreCase("tooltip"))
					{
						String tooltip = annotation.getTooltipText();
						if (tooltip != null)
						{
							buffer.append(tooltip);
						}
					}
					// Text after the closing bracket is kept even when the tag is not recognised.
					// An unknown tag is dropped from the output and not reported.
					buffer.append(rest);
				}
				else
				{
					// only the leading text may come without a closing bracket
					if (firstToken == 0)
					{
						if (AppUtil.isDebug())
						{
							Log.d(document.getId(),
									"Error setting custom annotation tooltip due to bracket matching problem in string: "
									.concat(String.valueOf(String.valueOf(template))));
						}
						return;
					}
					buffer.append(token);
				}
				firstToken = 0;
			}
			annotation.setDisplayTooltip(buffer.toString());
		}
		else if (AppUtil.isDebug())
		{
			Log.d(document.getId(), "Error setting custom annotation tooltip due to empty string");
		}
	}

	// Parses space-terminated decimal byte values into a string
	private String decodeBytes(String s)
	{
		int unused = 0;
		new StringBuffer();
		int indexOf = s.indexOf(32, 0);
		int start = 0;
		String[] parts = new String[256];
		int count = 0;
		// Only text followed by a space becomes a value, so anything after the last space is
		// ignored. At most 256 values are read.
		for (; indexOf != -1 && count < 256; indexOf = s.indexOf(32, start))
		{
			parts[count] = s.substring(start, indexOf);
			count++;
			start = indexOf + 1;
		}
		byte[] bytes = new byte[count];
		for (int i = 0; i < count; i++)
		{
			// Each value must fit a signed byte (-128..127). Anything else makes Byte.parseByte
			// throw NumberFormatException out of this method.
			bytes[i] = Byte.parseByte(parts[i]);
		}
		return new String(bytes);
	}

	// Returns the value of "name=value;" in the parameter string, or "" if absent
	private String getParameterValue(String name, boolean flag, String params)
	{
		// The name is matched case-insensitively, but the value is cut from the unchanged string.
		// For name "mode" and "Mode=2;x=1;", start is 5, end is 6, and the value is "2".
		int indexOf = params.toLowerCase().indexOf(String.valueOf(String.valueOf(name.toLowerCase())).concat("="));
		String value;
		if (indexOf != -1)
		{
			int start = indexOf + (name.length() + 1);
			// A value without a terminating ';' counts as absent and yields "".
			int end = params.indexOf(";", start);
			if (end != -1)
			{
				value = params.substring(start, end);
			}
			else
			{
				value = "";
			}
		}
		else
		{
			value = "";
		}
		return value;
	}

	public final boolean close()
	{
		boolean rc = false;
		// The m_closing flag stops re-entry while a close is in progress. The finally block clears
		// it so a later close can run again.
		if (!m_closing)
		{
			try
			{
				// Editing is stopped before any component is torn down, while the fields still
				// exist.
				stopEditing();
				m_closing = true;
				m_current_annotation_id = -1;
				m_document = null;
				if (m_dialog != null)
				{
					rc = true;
					try
					{
						try
						{
							if (m_subDialog != null)
							{
								m_subDialog.dispose();
								m_subDialog = null;
							}
						}
						catch (Exception ex)
						{
						}
						m_dialog.setVisible(false);
						// The saved text and description are put back onto the annotation, but
						// only while the static ready flag is set.
						if (ready && m_annotation != null)
						{
							m_annotation.setText(m_savedText);
							m_annotation.applyDescription(m_savedDescription, m_document);
						}
						m_lastComponent = null;
						m_annotation = null;
						if (m_panel != null)
						{
							// Each component's listeners are removed before it leaves the panel,
							// so no listener keeps a reference to a dropped component.
							if (m_textField != null)
							{
								if (m_key != null)
								{
									m_textField.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_textField.removeFocusListener(m_focus);
								}
								if (m_action != null)
								{
									m_textField.removeActionListener(m_action);
								}
								if (m_mouse != null)
								{
									m_textField.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_textField);
								m_textField = null;
							}
							if (m_csvField != null)
							{
								if (m_key != null)
								{
									m_csvField.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_csvField.removeFocusListener(m_focus);
								}
								if (m_action != null)
								{
									m_csvField.removeActionListener(m_action);
								}
								if (m_mouse != null)
								{
									m_csvField.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_csvField);
								m_csvField = null;
							}
							if (m_checkbox1 != null)
							{
								if (m_key != null)
								{
									m_checkbox1.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_checkbox1.removeFocusListener(m_focus);
								}
								if (m_item != null)
								{
									m_checkbox1.removeItemListener(m_item);
								}
								if (m_mouse != null)
								{
									m_checkbox1.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_checkbox1);
								m_checkbox1 = null;
							}
							if (m_checkbox2 != null)
							{
								if (m_key != null)
								{
									m_checkbox2.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_checkbox2.removeFocusListener(m_focus);
								}
								if (m_item != null)
								{
									m_checkbox2.removeItemListener(m_item);
								}
								if (m_mouse != null)
								{
									m_checkbox2.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_checkbox2);
								m_checkbox2 = null;
							}
							if (m_checkbox3 != null)
							{
								if (m_key != null)
								{
									m_checkbox3.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_checkbox3.removeFocusListener(m_focus);
								}
								if (m_item != null)
								{
									m_checkbox3.removeItemListener(m_item);
								}
								if (m_mouse != null)
								{
									m_checkbox3.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_checkbox3);
								m_checkbox3 = null;
							}
							if (m_checkbox4 != null)
							{
								if (m_key != null)
								{
									m_checkbox4.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_checkbox4.removeFocusListener(m_focus);
								}
								if (m_item != null)
								{
									m_checkbox4.removeItemListener(m_item);
								}
								if (m_mouse != null)
								{
									m_checkbox4.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_checkbox4);
								m_checkbox4 = null;
							}
							if (m_checkbox5 != null)
							{
								if (m_key != null)
								{
									m_checkbox5.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_checkbox5.removeFocusListener(m_focus);
								}
								if (m_item != null)
								{
									m_checkbox5.removeItemListener(m_item);
								}
								if (m_mouse != null)
								{
									m_checkbox5.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_checkbox5);
								m_checkbox5 = null;
							}
							if (m_optionCheckbox != null)
							{
								if (m_key != null)
								{
									m_optionCheckbox.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_optionCheckbox.removeFocusListener(m_focus);
								}
								if (m_item != null)
								{
									m_optionCheckbox.removeItemListener(m_item);
								}
								if (m_mouse != null)
								{
									m_optionCheckbox.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_optionCheckbox);
								m_optionCheckbox = null;
							}
							if (m_label1 != null)
							{
								if (m_key != null)
								{
									m_label1.removeKeyListener(m_key);
								}
								if (m_mouse != null)
								{
									m_label1.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_label1);
								m_label1 = null;
							}
							if (m_label2 != null)
							{
								if (m_key != null)
								{
									m_label2.removeKeyListener(m_key);
								}
								if (m_mouse != null)
								{
									m_label2.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_label2);
								m_label2 = null;
							}
							if (m_label3 != null)
							{
								if (m_key != null)
								{
									m_label3.removeKeyListener(m_key);
								}
								if (m_mouse != null)
								{
									m_label3.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_label3);
								m_label3 = null;
							}
							if (m_choiceLabel != null)
							{
								if (m_key != null)
								{
									m_choiceLabel.removeKeyListener(m_key);
								}
								if (m_mouse != null)
								{
									m_choiceLabel.removeMouseListener(m_mouse);
								}
								// The choice label, field and lists live in m_choicePanel, not
								// m_panel, so they are removed from there.
								if (m_choicePanel != null)
								{
									m_choicePanel.remove(m_choiceLabel);
								}
								m_choiceLabel = null;
							}
							if (m_choiceField != null)
							{
								if (m_key != null)
								{
									m_choiceField.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_choiceField.removeFocusListener(m_focus);
								}
								if (m_mouse != null)
								{
									m_choiceField.removeMouseListener(m_mouse);
								}
								if (m_action != null)
								{
									m_choiceField.removeActionListener(m_action);
								}
								if (m_choicePanel != null)
								{
									m_choicePanel.remove(m_choiceField);
								}
								m_choiceField = null;
							}
							if (m_modeChoice != null)
							{
								m_modeChoice.removeAll();
								if (m_key != null)
								{
									m_modeChoice.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_modeChoice.removeFocusListener(m_focus);
								}
								if (m_mouse != null)
								{
									m_modeChoice.removeMouseListener(m_mouse);
								}
								if (m_choicePanel != null)
								{
									m_choicePanel.remove(m_modeChoice);
								}
								m_modeChoice = null;
							}
							if (m_valueChoice != null)
							{
								m_valueChoice.removeAll();
								if (m_key != null)
								{
									m_valueChoice.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_valueChoice.removeFocusListener(m_focus);
								}
								if (m_mouse != null)
								{
									m_valueChoice.removeMouseListener(m_mouse);
								}
								if (m_choicePanel != null)
								{
									m_choicePanel.remove(m_valueChoice);
								}
								m_valueChoice = null;
							}
							if (m_checkboxGroup != null)
							{
								m_checkboxGroup = null;
							}
							// The choice panel is emptied and released before being taken out of
							// the main panel.
							if (m_choicePanel != null)
							{
								m_choicePanel.removeAll();
								if (m_key != null)
								{
									m_choicePanel.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_choicePanel.removeFocusListener(m_focus);
								}
								if (m_mouse != null)
								{
									m_choicePanel.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_choicePanel);
								m_choicePanel.releaseResources();
								m_choicePanel = null;
							}
							if (m_csvButton != null)
							{
								if (m_key != null)
								{
									m_csvButton.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_csvButton.removeFocusListener(m_focus);
								}
								if (m_action != null)
								{
									m_csvButton.removeActionListener(m_action);
								}
								if (m_mouse != null)
								{
									m_csvButton.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_csvButton);
								m_csvButton = null;
							}
							if (m_cancelButton != null)
							{
								if (m_key != null)
								{
									m_cancelButton.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_cancelButton.removeFocusListener(m_focus);
								}
								if (m_action != null)
								{
									m_cancelButton.removeActionListener(m_action);
								}
								if (m_mouse != null)
								{
									m_cancelButton.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_cancelButton);
								m_cancelButton = null;
							}
							if (m_textFieldButton != null)
							{
								if (m_key != null)
								{
									m_textFieldButton.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_textFieldButton.removeFocusListener(m_focus);
								}
								if (m_action != null)
								{
									m_textFieldButton.removeActionListener(m_action);
								}
								if (m_mouse != null)
								{
									m_textFieldButton.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_textFieldButton);
								m_textFieldButton = null;
							}
							if (m_hiddenButton != null)
							{
								if (m_key != null)
								{
									m_hiddenButton.removeKeyListener(m_key);
								}
								if (m_focus != null)
								{
									m_hiddenButton.removeFocusListener(m_focus);
								}
								if (m_action != null)
								{
									m_hiddenButton.removeActionListener(m_action);
								}
								if (m_mouse != null)
								{
									m_hiddenButton.removeMouseListener(m_mouse);
								}
								m_panel.remove(m_hiddenButton);
								m_hiddenButton = null;
							}
							if (m_mouse != null)
							{
								m_dialog.removeMouseListener(m_mouse);
							}
							if (m_key != null)
							{
								m_dialog.removeKeyListener(m_key);
							}
							// The shared listener objects are dropped only after every component
							// that used them has been detached.
							m_focus = null;
							m_action = null;
							m_item = null;
							m_mouse = null;
							m_key = null;
							m_dialog.remove(m_panel);
							m_panel.releaseResources();
							m_panel = null;
						}
					}
					catch (Exception ex)
					{
					}
					// This runs even if the teardown above threw, so the window listener is always
					// removed and m_dialog cleared once a dialog existed.
					if (m_dialog != null)
					{
						if (m_window != null)
						{
							m_dialog.removeWindowListener(m_window);
							m_window = null;
						}
						m_dialog = null;
					}
				}
			}
			catch (Exception ex)
			{
				return rc;
			}
			finally
			{
				m_closing = false;
			}
		}
		// The result is true only when a dialog was open to close.
		return rc;
	}

	public final boolean releaseDialogs()
	{
		boolean rc = false;
		// The m_releasing flag guards against re-entry. The result is true if any dialog or text
		// listener was found to release.
		if (!m_releasing)
		{
			try
			{
				m_releasing = true;
				try
				{
					if (m_dialogs != null)
					{
						// Passes repeat while the map still has entries, capped at twice its
						// starting size. An empty map gets no pass. The map is cleared afterwards
						// in every case.
						int attempts = 2 * m_dialogs.size();
						int again = 1;
						while (again != 0 && attempts > 0)
						{
							attempts--;
							again = 0;
							for (int i = 0; i < m_dialogs.size(); i++)
							{
								rc = true;
								((ColorSelectionListener) m_dialogs.getByPosition(i)).dispose();
								again = 1;
							}
						}
						m_dialogs.clear();
					}
				}
				catch (Exception ex)
				{
					// A failure here is printed but does not stop the text listeners from being
					// released below.
					ex.printStackTrace();
				}
				try
				{
					if (m_textListeners != null)
					{
						for (int i = 0; i < m_textListeners.size(); i++)
						{
							rc = true;
							((AnnotationTextListener) m_textListeners.getByPosition(i)).release();
						}
						m_textListeners.clear();
					}
				}
				catch (Exception ex)
				{
				}
			}
			catch (Exception ex)
			{
				return rc;
			}
			finally
			{
				m_releasing = false;
			}
		}
		return rc;
	}

	public final boolean releaseDialog(Annotation annotation)
	{
		boolean rc = false;
		try
		{
			ColorSelectionListener dialog = null;
			if (m_textListeners != null)
			{
				for (int i = 0; i < m_textListeners.size(); i++)
				{
					AnnotationTextListener listener = (AnnotationTextListener) m_textListeners.getByPosition(i);
					// Listeners are matched by the annotation's unique id, and only the first
					// match is used.
					if (listener.getAnnotationId() == annotation.getUniqueId())
					{
						dialog = listener.getDialog();
						break;
					}
				}
			}
			// If no listener holds a dialog for this annotation, nothing is removed and false is
			// returned.
			if (dialog != null)
			{
				try
				{
					if (m_dialogs != null)
					{
						for (int i = 0; i < m_dialogs.size(); i++)
						{
							rc = true;
							ColorSelectionListener other = (ColorSelectionListener) m_dialogs.getByPosition(i);
							if (other.equals(dialog))
							{
								// The dialog leaves the map before it is disposed.
								m_dialogs.remove(i);
								other.dispose();
								break;
							}
						}
					}
				}
				catch (Exception ex)
				{
				}
				try
				{
					if (m_textListeners != null)
					{
						for (int i = 0; i < m_textListeners.size(); i++)
						{
							AnnotationTextListener listener = (AnnotationTextListener) m_textListeners.getByPosition(i);
							if (listener.getAnnotationId() == annotation.getUniqueId())
							{
								m_textListeners.remove(i);
								listener.release();
								// True is returned once the listener is removed and released.
								// Exceptions are swallowed, and the method returns the current
								// result.
								return true;
							}
						}
						return rc;
					}
				}
				catch (Exception ex)
				{
				}
			}
		}
		catch (Exception ex)
		{
		}
		return rc;
	}
}
