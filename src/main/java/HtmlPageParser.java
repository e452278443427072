/*
 * Turns a stream of HTML tokens into the content of a BrowserPage. parseTokens reads tokens,
 * buffers text and sends each start tag to a handler that adds forms, controls, links, images,
 * lists, tables or styled blocks to the canvas. Elements nest by recursion: handlers that style
 * their content call advance, which re-enters parseTokens until the element's end tag, and
 * afterwards restore the font, color, alignment and decoration they saved. CSS rules collected
 * from style elements and linked sheets are kept in cssRules; openElement resolves them for each
 * element into the shared attributes slots, using the tag, id and class stacks for descendant
 * selectors. Images, style sheets and ad markers are queued on a worker loader, and a queued style
 * sheet or ad load makes the parsing thread wait. writeFormData is a separate static helper that
 * writes form fields as a multipart body.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * HtmlPageParser - Core HTML page parser that converts tokenized HTML into BrowserPage content.
 */
public final class HtmlPageParser {

	/**
	 * Must be assigned before parseTokens runs: the constructor leaves it null, and reset closes
	 * and clears it.
	 */
	public HtmlTokenizer tokenizer = null;
	private Browser host = null;
	/**
	 * The page's own loader. parseTokens stops once it is no longer running, its baseUrl resolves
	 * refresh targets, and it receives imageLoader, refreshLink and refreshNode.
	 */
	public ResourceLoader loader = null;
	/**
	 * Created by the first loadResource call and reused for every later image, style sheet or ad
	 * request.
	 */
	public ResourceLoader worker = null;

	/**
	 * Lowest numeric link text seen so far. Because it starts at 999, a link whose text is a
	 * number above 999 is never recorded by startInlineTag.
	 */
	private int lowestValue = 999;
	/**
	 * Link data of the anchor being parsed, taken from canvas.getCurrentLink. It is non-null only
	 * from an a start tag with a non-empty href to the end of that anchor's content, and it
	 * controls both linkText collection and whether images get their own link.
	 */
	private byte[] pendingData = null;
	/**
	 * Set when the end-of-document token is reached; every nested parseTokens loop then unwinds,
	 * and no further token is read.
	 */
	boolean finished = false;
	/**
	 * Guards endSelect, so a select end tag closes the select box at most once until the next
	 * select start tag sets it again.
	 */
	private boolean selectActive = true;
	private boolean multipleSelect = false;
	/**
	 * Entries of {text, value bytes, Boolean selected} built by option end tags; the list is
	 * dropped when the select ends.
	 */
	private Vector options = null;
	private boolean inOption = false;
	private String optionText = null;
	private String optionValue = null;
	private boolean optionSelected = false;
	private StringBuffer linkText = new StringBuffer();
	/**
	 * Page URL against which href, src and action attributes are resolved. It is package-visible
	 * and not set by the constructor, so it has to be assigned before parsing.
	 */
	String baseUrl;
	/**
	 * Id returned by canvas.addForm for the open form and passed to every control. It is 0 outside
	 * a form, and the form end tag sets it back to 0.
	 */
	private int formId = 0;
	private boolean inTextarea = false;
	private String textareaValue = null;
	private String textareaName = null;
	/**
	 * firstFlush and tickCounter throttle repaint requests in requestRepaint.
	 */
	private boolean firstFlush = true;
	private int tickCounter = 0;
	private boolean inTitle = false;
	private boolean inStyle = false;
	private boolean inScript = false;
	/**
	 * inList and orderedList describe the current list, listCounter is the next ordered number,
	 * and pendingListItem marks that the next text chunk needs a list marker.
	 */
	private boolean inList = false;
	private boolean orderedList = false;
	private int listCounter = 1;
	private boolean pendingListItem = false;
	private boolean inTable = false;
	/**
	 * Href of the base element. Only handleImg reads it, and an empty string means no base was
	 * given.
	 */
	private String baseHref = "";
	/**
	 * Strings built by handleMeta from refresh meta tags; the vector is created on first use.
	 */
	public Vector refreshUrls = null;
	public FormFieldSink fieldSink = null;
	/**
	 * Selector rules from style elements and loaded sheets. The table is created by the first
	 * parseStyleSheet call with an initial capacity of 60, and it stays null while the page has no
	 * style sheet.
	 */
	private Hashtable cssRules = null;

	/**
	 * Current block and text state, where -1 means unset. Handlers save these values before
	 * changing them and restore them after the element's content, so a style applies only inside
	 * its element.
	 */
	private int alignment = -1;
	private int verticalAlign = -1;
	private int lineSpacing = -1;
	private int textColor = -1;

	/**
	 * fontSize starts from the font of the page charset (set in the constructor); fontWeight
	 * starts at 0.
	 */
	private int fontSize = 0;
	private int fontWeight = 0;
	/**
	 * Selector stacks for the open styled elements. pushStacks and popStacks always push and pop
	 * all three together, so they keep the same depth.
	 */
	private Stack tagStack = new Stack();
	private Stack idStack = new Stack();
	private Stack classStack = new Stack();
	private int decoration = -1;
	private int backgroundColor = -1;
	private byte adCount = 0;
	public BrowserPage canvas = null;
	/**
	 * Text buffer shared by every nested parseTokens call.
	 */
	private StringBuffer tokenBuffer = new StringBuffer();
	/**
	 * CSS property slots for the element being opened, cleared and refilled by openElement and
	 * read by index. As the reads below use them: 0 is the background image, 1 the background
	 * color, 26 and 27 font size and weight, 28 decoration, 29 and 30 vertical and text align, 31
	 * color, 32 and 33 width and height, 34 line height.
	 */
	private Object[] attributes = new Object[36];

	/**
	 * Binds the parser to its host browser, its loader and the target page. The tokenizer and
	 * baseUrl still have to be assigned before parseTokens is called.
	 */
	public HtmlPageParser(Browser browser, ResourceLoader loader,
			BrowserPage page) {
		this.host = browser;
		this.loader = loader;
		this.fontSize = Util.getFont(page.charset).getSize();
		this.canvas = page;
	}

	/**
	 * Consumes the current start tag; unless the element is empty, parses its content.
	 */
	private void advance() {
		// For an empty element only the start tag is consumed and no nested parse starts (its end
		// tag follows at once); otherwise the start tag is consumed and the following tokens are
		// parsed in a nested loop until an end tag or the end of the document.
		if (tokenizer.isEmptyElement()) {
			tokenizer.nextToken();
		} else {
			tokenizer.nextToken();
			parseTokens();
		}
	}

	/**
	 * Main token parsing loop: reads tokens and builds the page.
	 */
	void parseTokens() {
		int tokenType;
		StringBuffer buffer = null;
		boolean stop = false;

		// Clearing the shared buffer on entry is harmless, because the start-tag case flushes any
		// pending text before a handler can re-enter this method.
		buffer = this.tokenBuffer;
		buffer.setLength(0);
		do {
			try {

				// Checked on every pass, so a stopped loader ends parsing at the next token. This
				// return leaves finished false, and each enclosing loop returns in turn at its own
				// next check.
				if (loader != null && !loader.isRunning()) {
					return;
				}

				// Each case either consumes its token with nextToken or stops the loop. The
				// end-tag case deliberately leaves its token for the caller.
				switch (tokenType = tokenizer.getTokenType()) {

				case 1:
					// end of document: text after the last tag is flushed too
					if (buffer != null && buffer.length() > 0) {
						appendText(buffer.toString());
						buffer.setLength(0);
					}
					stop = true;
					finished = true;
					break;

				case 2: {
					// start tag: flush pending text first
					if (buffer != null && buffer.length() > 0) {
						appendText(buffer.toString());
						buffer.setLength(0);
					}
					// Tag names are lower-cased, so tag comparisons below ignore case. Attribute
					// names are compared exactly as the tokenizer reports them.
					String tagName = tokenizer.getTagName().toLowerCase();
					String tag = tagName;
					HtmlPageParser parser = this;

					boolean contentParsed = false;

					// Inside a script only the script tag is handled. Any other start tag takes
					// the generic path, and its endTag call returns early while inScript is set.
					if (parser.inScript && !"script".equals(tag)) {
						contentParsed = false;
					} else {
						if ("form".equals(tag)) {
							String formAction = "";
							String formCharset = "";
							int method = 0;
							int formEncType = 0;
							int attrCount = parser.tokenizer.attributeCount();
							String confirmText = null;
							// A method of "get" in any letter case gives 0, and any other method
							// value gives 1. An enctype of urlencoded gives 0, multipart gives 1,
							// any other value gives -1, and a missing enctype keeps 0.
							for (int i = 0; i < attrCount; i++) {
								String name = parser.tokenizer.attributeName(i);
								parser.tokenizer.attributeValue(i);
								if ("action".equals(name)) {
									formAction = UrlUtil.resolveUrl(parser.baseUrl, parser.tokenizer.attributeValue(i));
								} else if ("method".equals(name)) {
									method = parser.tokenizer.attributeValue(i).equalsIgnoreCase("get") ? 0 : 1;
								} else if ("charset".equals(name)) {
									formCharset = parser.tokenizer.attributeValue(i);
								} else if ("enctype".equals(name)) {
									String encType = parser.tokenizer.attributeValue(i);
									formEncType = "application/x-www-form-urlencoded".equals(encType) ? 0 : "multipart/form-data".equals(encType) ? 1 : -1;
								} else if ("confirm".equals(name)) {
									confirmText = parser.tokenizer.attributeValue(i);
								}
							}
							// The form opens a block node before addForm; endTag("form") pops that
							// node and clears formId.
							parser.canvas.beginBlock();
							parser.formId = parser.canvas.addForm(formAction, method, formEncType, formCharset, confirmText);

						} else if ("input".equals(tag)) {

							parser.handleInput();

						} else if ("br".equals(tag)) {

							parser.canvas.newLine();

						} else if ("a".equals(tag)) {
							String value = "";
							String anchorName = null;
							String anchorId = null;
							String anchorConfirm = null;
							int attrCount = parser.tokenizer.attributeCount();
							for (int i = 0; i < attrCount; i++) {
								String name = parser.tokenizer.attributeName(i);
								if ("href".equals(name)) {
									value = UrlUtil.resolveUrl(parser.baseUrl, parser.tokenizer.attributeValue(i));
								} else if ("name".equals(name)) {
									anchorName = parser.tokenizer.attributeValue(i);
								} else if ("id".equals(name)) {
									anchorId = parser.tokenizer.attributeValue(i);
								} else if ("confirm".equals(name)) {
									anchorConfirm = parser.tokenizer.attributeValue(i);
								}
							}
							// Both the anchor id and the anchor name go to addRawTag, and either
							// may be null.
							parser.canvas.addRawTag(anchorId);
							parser.canvas.addRawTag(anchorName);
							// A link begins only when the resolved href has text. Without one, the
							// content is still parsed by startInlineTag, but pendingData is not
							// set here.
							if (Util.hasText(value)) {
								parser.canvas.beginLink(value, anchorConfirm);
								parser.pendingData = parser.canvas.getCurrentLink();
							}
							parser.startInlineTag("a");
							contentParsed = true;

						} else if ("img".equals(tag)) {

							parser.handleImg();

						} else if ("font".equals(tag)) {

							parser.startInlineTag("font");
							contentParsed = true;

						} else if ("select".equals(tag)) {
							int attrCount = parser.tokenizer.attributeCount();
							parser.selectActive = true;
							String selectName = "";
							boolean multiple = false;
							String[] classes = null;
							// A multiple attribute without a value selects multiple mode; with a
							// value, only "true" or "multiple" (in any case) do. A class value
							// containing spaces is split into several classes.
							for (int i = 0; i < attrCount; i++) {
								String name = parser.tokenizer.attributeName(i);
								if ("name".equals(name)) {
									selectName = parser.tokenizer.attributeValue(i);
								} else if ("multiple".equals(name)) {
									String value;
									if ((value = parser.tokenizer.attributeValue(i)) != null) {
										value = value.toLowerCase();
										multiple = "true".equals(value)
												|| "multiple".equals(value);
									} else {
										multiple = true;
									}
								} else if ("class".equals(name)) {
									String value;
									if (Util.hasText(value = parser.tokenizer.attributeValue(i))) {
										if (value.indexOf(' ') == -1) {
											classes = new String[] { value };
										} else {
											classes = Util.split(value, " ");
										}
									}
								}
							}

							String nameText = "";
							if (selectName != null) {
								nameText = selectName;
							}
							parser.multipleSelect = multiple;
							// Only the select box is styled by the select's CSS: fontSize and
							// fontWeight are restored right after addSelectBox. openElement is
							// called here without pushStacks.
							int savedFontSize = parser.fontSize;
							int savedFontWeight = parser.fontWeight;
							parser.openElement("select", classes, null, null);
							parser.applyInlineStyle();
							parser.canvas.addTagPair(1, Util.styleOf(parser.fontWeight, parser.fontSize));
							byte style = Util.styleOf(parser.fontWeight, parser.fontSize);
							parser.canvas.addSelectBox(parser.formId, nameText, style, parser.multipleSelect);
							parser.fontSize = savedFontSize;
							parser.fontWeight = savedFontWeight;

						} else if ("option".equals(tag)) {

							// The value attribute becomes optionValue, and the presence of
							// selected marks the option whatever its value. The option text is
							// captured by appendText while inOption is set, and endTag("option")
							// adds the entry.
							String optionLabel = null;
							parser.inOption = true;
							boolean selected = false;
							int attrCount = parser.tokenizer.attributeCount();
							for (int i = 0; i < attrCount; i++) {
								String name = parser.tokenizer.attributeName(i);
								String value = parser.tokenizer.attributeValue(i);
								if ("value".equals(name)) {
									optionLabel = value;
								} else if ("selected".equals(name)) {
									selected = true;
								}
							}
							parser.optionValue = optionLabel;
							parser.optionSelected = selected;

						} else if ("title".equals(tag)) {

							// The title, style and script flags redirect or drop text in
							// appendText until their end tags clear them.
							parser.inTitle = true;

						} else if ("style".equals(tag)) {

							parser.inStyle = true;

						} else if ("script".equals(tag)) {

							parser.inScript = true;

						} else if ("hr".equals(tag)) {

							parser.handleHr();

						} else if ("big".equals(tag)) {

							parser.startInlineTag("big");
							contentParsed = true;

						} else if ("small".equals(tag)) {

							parser.startInlineTag("small");
							contentParsed = true;

						} else if ("b".equals(tag) || "strong".equals(tag)) {

							parser.startInlineTag("b");
							contentParsed = true;

						} else if ("i".equals(tag) || "italic".equals(tag) || "em".equals(tag)) {

							parser.startItalic(tag);
							contentParsed = true;

						} else if ("u".equals(tag)) {

							parser.startUnderline(tag);
							contentParsed = true;

						} else if ("p".equals(tag)) {

							parser.startParagraph();
							contentParsed = true;

						} else if ("div".equals(tag)) {

							parser.startDiv();
							contentParsed = true;

						} else if ("span".equals(tag)) {

							parser.startSpan();
							contentParsed = true;

						} else if ("base".equals(tag)) {

							parser.handleBase();

						} else if ("meta".equals(tag)) {

							parser.handleMeta();

						} else if ("textarea".equals(tag)) {

							parser.startTextarea();

						} else if ("ucf".equals(tag)) {

							parser.handleUcfTag();

						} else if ("h1".equals(tag) || "h2".equals(tag)
								|| "h3".equals(tag) || "h4".equals(tag)
								|| "h5".equals(tag) || "h6".equals(tag)) {

							parser.startHeading(tag);
							contentParsed = true;

						} else if ("link".equals(tag)) {

							parser.handleLink();

						} else if ("li".equals(tag)) {

							parser.startListItem();

						} else if ("ul".equals(tag)) {

							parser.startUnorderedList();

						} else if ("ol".equals(tag)) {

							parser.startOrderedList();

						} else if ("table".equals(tag)) {

							// endTag pops one node for each of table, tr, td and th.
							parser.inTable = true;
							parser.canvas.beginTable(0);

						} else if ("tr".equals(tag)) {

							parser.canvas.beginRow();

						} else if ("td".equals(tag) || "th".equals(tag)) {

							parser.canvas.beginCell();

						} else if ("body".equals(tag)) {

							parser.startBody();
							contentParsed = true;

						} else if ("embed".equals(tag)) {

							parser.handleEmbed();

						} else if ("del".equals(tag)) {

							parser.startDel();
							contentParsed = true;

						} else if ("center".equals(tag)) {

							parser.startBlock(tag);
							contentParsed = true;

						} else {

							contentParsed = false;

						}
					}
					// Tags handled by a method that parses its own content set contentParsed; every
					// other tag has its content parsed here and its end tag then processed through
					// endTag, so state flags such as inTitle or inOption are cleared in the right
					// order.
					if (contentParsed == false) {
						// elements without their own handler parse their content here
						advance();
						endTag(tagName);
					}
					// The current token is now the token that stopped the nested loop, normally
					// this element's end tag. setMode(3) and nextToken step past it unless the
					// document has already ended.
					if (!finished) {
						tokenizer.setMode(3);
						tokenizer.nextToken();
					}
					break;
				}

				case 3: {
					// end tag
					if (buffer != null && buffer.length() > 0) {
						appendText(buffer.toString());
						buffer.setLength(0);
					}
					// The end tag is not consumed here. Stopping returns control to the start-tag
					// case of the enclosing loop, which consumes it. At top level an unmatched end
					// tag ends this loop without setting finished.
					stop = true;

					break;
				}

				case 998:
					tokenizer.nextToken();
					break;

				default: {
					String text;
					// Only token type 4, or type 6 when the tokenizer reports a tag name, is
					// buffered as text (&& binds tighter than ||). Type 9 text goes to
					// handleAdMarker, and any other text is dropped.
					if ((text = tokenizer.getText()) != null && text.length() > 0) {

						if (tokenType == 4 || tokenType == 6 && tokenizer.getTagName() != null) {
							if (buffer == null)
								buffer = new StringBuffer();
							buffer.append(text);
						} else if (tokenType == 9) {
							handleAdMarker(text);
						}

					}
					tokenizer.nextToken();
					break;
				}
				}

			} catch (OutOfMemoryError err) {
				if (host != null)
					host.onOutOfMemory();
			}
		} while (!stop && !finished);
	}

	/**
	 * Routes one chunk of text. Style text feeds the CSS rules, title text sets the title and
	 * script text is dropped, and these checks come before the option and textarea checks. Only
	 * text that passes all of them reaches the canvas.
	 */
	private void appendText(String text) {
		String out;

		out = text;
		if (Util.isEmpty(out)) {
			return;
		} else if (inStyle) {
			parseStyleSheet(out);
			return;
		} else if (inTitle) {
			canvas.setTitle(out);
			return;
		} else if (inScript) {
			return;
		}

		// Option and textarea text keep only the last chunk, because each chunk replaces the
		// stored value instead of appending to it.
		if (inOption) {
			optionText = out;
			return;
		} else if (inTextarea) {
			textareaValue = out;
			return;
		}

		// For an ordered list with listCounter 2, "Apple" becomes "2.Apple". Only the first chunk
		// after an li gets the marker, because pendingListItem is cleared here.
		if (inList && pendingListItem) {
			if (orderedList) {
				StringBuffer b;
				(b=new StringBuffer()).append(listCounter); b.append("."); b.append(out); out = b.toString();
			} else {
				StringBuffer b;
				(b=new StringBuffer()).append("\u25cf"); b.append(out); out = b.toString();
			}
			pendingListItem = false;
		}
		// linkText collects link text only while a link is open, for the numeric-link check in
		// startInlineTag.
		if (pendingData != null) {
			linkText.append(out);
		}
		// Style pairs are emitted before every chunk. A decoration value other than -1 is always
		// written as pair (0, 3), and the text and background colors are written only when set.
		byte style = Util.styleOf(fontWeight, fontSize);
		canvas.addTagPair(1, style);
		if (decoration != -1) {
			canvas.addTagPair(0, 3);
		}
		if (textColor != -1) {
			canvas.addTagPair(2, textColor);
		}
		if (backgroundColor != -1) {
			canvas.addTagPair(3, backgroundColor);
		}
		canvas.appendText(out.toCharArray());
		requestRepaint();

	}

	/**
	 * Requests a repaint by OR-ing 0x1e into the host's dirtyFlags. Nothing is requested after the
	 * loader has been cancelled.
	 */
	private void requestRepaint() {
		// Repaint is held back once the load is cancelled.
		if (loader != null && loader.isCancelled()) {
			return;
		}

		// repaint on the first visible content, then at most every 500 ms
		if (firstFlush && canvas.pageHeight > 0
				|| (8 & ++tickCounter) == 0
				&& System.currentTimeMillis() - Browser.lastPaintTime > 500L) {
			if (firstFlush) {
				firstFlush = false;
			}
			host.dirtyFlags |= 0x1e;
		}

	}

	private void startSpan() {
		startInlineTag("span");
	}

	private void startHeading(String heading) {
		startBlock(heading);
	}

	/**
	 * Called from parseTokens only for tags taken on the generic path, after their content. It
	 * clears mode flags and closes nodes that the start-tag case opened.
	 */
	private void endTag(String tag) {
		if (inScript && !"script".equals(tag)) {
			return;
		}

		if ("form".equals(tag)) {
			formId = 0;
			canvas.popNode();
			return;
		}

		if ("a".equals(tag)) {
			return;
		}

		if ("font".equals(tag)) {
			return;
		}

		if ("select".equals(tag)) {
			if (selectActive) {
				selectActive = false;
				options = null;
				canvas.endSelect(formId);
			}
			return;
		} else if ("option".equals(tag)) {
			// Each option is stored locally and added to the canvas under the current formId, and
			// its fields are then cleared for the next option.
			if (options == null) {
				options = new Vector();
			}
			Object[] option = new Object[3];
			option[0] = optionText;
			option[1] = Util.toBytes(optionValue);
			option[2] = new Boolean(optionSelected);
			options.addElement(option);
			canvas.addOption(formId, Util.toBytes(optionText), Util.toBytes(optionValue), null, optionSelected);
			inOption = false;
			optionValue = null;
			optionText = null;
			return;
		}

		if ("title".equals(tag)) {
			inTitle = false;
			return;
		}

		if ("style".equals(tag)) {
			inStyle = false;
			return;
		}

		if ("script".equals(tag)) {
			inScript = false;
			return;
		}

		if ("big".equals(tag) || "small".equals(tag) || "b".equals(tag) || "strong".equals(tag)) {
		} else if ("i".equals(tag) || "em".equals(tag)) {
		} else if ("u".equals(tag)) {
		} else if ("p".equals(tag)) {
		} else if ("div".equals(tag)) {
		} else if ("span".equals(tag)) {
		} else if ("textarea".equals(tag)) {
			// The collected text becomes a text input with fixed arguments under the current
			// formId. The name and value are then cleared for the next textarea.
			byte style = Util.styleOf(fontWeight, fontSize);
			canvas.addTextInput(formId, textareaName, null, textareaValue, style, 3, 1024, -1, 2, 1, false);
			inTextarea = false;
			textareaValue = null;
			textareaName = null;
			return;
		} else if ("h1".equals(tag) || "h2".equals(tag) || "h3".equals(tag)
				|| "h4".equals(tag) || "h5".equals(tag) || "h6".equals(tag)) {

		} else if ("li".equals(tag)) {
			// Only ordered lists advance the counter, so the next item's text gets the next
			// number. Every item ends with a new line.
			if (orderedList) {
				listCounter++;
			}
			canvas.newLine();
			return;
		} else if ("ul".equals(tag)) {
			inList = false;
			return;
		} else if ("ol".equals(tag)) {
			inList = false;
			return;
		} else if ("table".equals(tag)) {
			// The packed value is written to the current node only while inTable is set. popNode
			// runs in either case.
			if (inTable) {
				inTable = false;
				LayoutBox.setPackedValue(canvas.currentNode.attributes, BrowserPage.tableField, 0, 1);
			}
			canvas.popNode();
			return;
		} else if ("tr".equals(tag) || "td".equals(tag) || "th".equals(tag)) {
			canvas.popNode();
		}

		return;
	}

	private void startParagraph() {
		startBlock("p");
	}

	/**
	 * The type attribute becomes the key and the value attribute the value (which may be null).
	 * The pair is forwarded to fieldSink only when a type was given.
	 */
	private void handleUcfTag() {
		String key = null;
		String value = null;
		int attrCount = tokenizer.attributeCount();
		for (int i = 0; i < attrCount; i++) {
			String name = tokenizer.attributeName(i);
			String val = tokenizer.attributeValue(i);
			if ("type".equals(name)) {
				key = val;
			}
			if ("value".equals(name)) {
				value = val;
			}
		}

		if (key != null) {
			fieldSink.addField(key, value);
		}
	}

	/**
	 * Only records the name. The textarea is added at its end tag, once the generic path has
	 * parsed its text.
	 */
	private final void startTextarea() {

		String name = null;
		int attrCount = tokenizer.attributeCount();
		String name1;
		for (int i = 0; i < attrCount; i++) {
			name1 = tokenizer.attributeName(i);
			String val = tokenizer.attributeValue(i);
			if ("name".equals(name1)) {
				name = val;
			}
		}

		inTextarea = true;
		textareaName = name;
	}

	/**
	 * Reads http-equiv and content, handling only refresh and content-type; other meta tags are
	 * ignored.
	 */
	private void handleMeta() {
		String httpEquiv = null;
		String content = null;
		int attrCount = tokenizer.attributeCount();
		for (int i = 0; i < attrCount; i++) {
			String name = tokenizer.attributeName(i);
			String val = tokenizer.attributeValue(i);
			if ("http-equiv".equals(name)) {
				httpEquiv = val;
			} else if ("content".equals(name)) {
				content = val;
			}
		}

		// refresh: "delay; url=target" is stored as "refresh|delay;url"
		if (Util.hasText(httpEquiv) && "refresh".equals(httpEquiv.toLowerCase())) {
			HtmlPageParser parser = this;
			if (parser.refreshUrls == null) {
				parser.refreshUrls = new Vector();
			}

			try {
				String delay = null;
				String url = null;
				String sep = "|";
				if (Util.hasText(content)) {
					// Example: for "5; url=next.html", pos stops at ';', so the delay is "5".
					// After the spaces, "url" is found at index 3 and the '=' at 6, so urlStart is
					// 7 and the raw URL is "next.html".
					int pos = 0;
					int length = content.length();
					while (pos != length
							&& content.charAt(pos) == ' ') {
						pos++;
					}
					while (pos != length
							&& (content.charAt(pos) != ','
									&& content.charAt(pos) != ';' && content.charAt(pos) != ' ')) {
						pos++;
					}
					// With no comma, semicolon or space after the leading spaces, the whole
					// trimmed content is the delay and no URL is taken.
					if (pos == length) {
						delay = content.trim();
					} else {
						delay = content.substring(0, pos).trim();
						pos++;
						while (pos != length
								&& content.charAt(pos) == ' ') {
							pos++;
						}
						int urlStart = pos;
						// Only the exact spellings "url" and "URL" are recognised. If no '='
						// follows them, urlStart falls back to pos, and the text from there is
						// used as the URL.
						boolean isUrl = content.startsWith("url", pos)
								|| content.startsWith("URL", pos);
						if (isUrl) {
							urlStart += 3;
							while (urlStart != length
									&& content.charAt(urlStart) == ' ') {
								urlStart++;
							}
							if (content.charAt(urlStart) == '=') {
								urlStart++;
								while (urlStart != length
										&& content.charAt(urlStart) == ' ') {
									urlStart++;
								}
							} else {
								urlStart = pos;
							}
						}
						int urlEnd = length;
						// For a quoted URL such as 'a b.html', urlStart moves past the opening
						// quote and urlEnd scans back from the end to the last matching quote. If
						// no closing quote is found, urlEnd reaches urlStart and is reset to the
						// full length.
						if (urlStart < length
								&& (content.charAt(urlStart) == '"' || content
										.charAt(urlStart) == '\'')) {
							char quote = content.charAt(urlStart);
							urlStart++;
							while (urlEnd > urlStart) {
								urlEnd--;
								if (content.charAt(urlEnd) == quote) {
									break;
								}
							}
						}
						if (urlEnd == urlStart) {
							urlEnd = length;
						}
						if (urlStart < length) {
							String rawUrl = content.substring(urlStart, urlEnd).trim();
							// Refresh targets resolve against the loader's baseUrl, not this
							// parser's baseUrl.
							url = UrlUtil.resolveUrl(parser.loader.baseUrl, rawUrl);
						}
					}
				}

				// A missing delay becomes "0" and a missing URL becomes the loader's baseUrl. An
				// exception anywhere above skips adding the entry.
				String home = Util.concat(httpEquiv, sep, Util.concat(Util.isEmpty(delay) ? "0" : delay, ";", Util.isEmpty(url) ? parser.loader.baseUrl : url));
				parser.refreshUrls.addElement(home);

			} catch (Exception ex) {
			}
			return;
		}

		// switch the page decoding when the document declares gb2312
		if (Util.hasText(httpEquiv)
				&& "content-type".equals(httpEquiv.toLowerCase())) {
			// Only applies when the tokenizer has no charset override. Charsets other than gb2312
			// are ignored, and an unsupported encoding is silently skipped.
			if (content != null && Util.isEmpty(tokenizer.charsetOverride)) {
				String[] parts = Util.splitContentType(content);
				if (Util.isEmpty(parts[1])) {
					return;
				} else if ("gb2312".equals(parts[1].toLowerCase())) {
					try {
						tokenizer.redecode(tokenizer.pageEncoding, parts[1]);
					} catch (UnsupportedEncodingException ex) {
					}
				}
			}
			return;
		}
	}

	private void startDiv() {
		startBlock("div");
	}

	private void handleBase() {
		int attrCount = tokenizer.attributeCount();
		for (int i = 0; i < attrCount; i++) {
			String name = tokenizer.attributeName(i);
			String val = tokenizer.attributeValue(i);
			if ("href".equals(name)) {
				// The last href attribute wins, and a null or empty value leaves baseHref empty.
				baseHref = (val != null && val.length() != 0) ? val : "";
			}
		}
	}

	private void startItalic(String italic) {
		startInlineTag(italic);
	}

	private void startUnderline(String underline) {
		startInlineTag(underline);
	}

	private void handleHr() {
		String id = null;
		String cls = null;
		int attrCount = tokenizer.attributeCount();
		for (int i = 0; i < attrCount; i++) {
			String name = tokenizer.attributeName(i);
			String val = tokenizer.attributeValue(i);
			if ("id".equals(name)) {
				id = val;
			} else if ("class".equals(name)) {
				cls = val;
			}
		}

		// The id is looked up as "#id" and the class by its name in the page rules, and the rule
		// is then drawn as a line break.
		if (id != null) {
			CssParser.getColor("#" + id, cssRules);
		}
		if (cls != null) {
			CssParser.getClassColor(cls, cssRules);
		}
		canvas.addLineBreak();
	}

	/**
	 * Handle image tag.
	 */
	private void handleImg() {
		String src = "";
		String alt = "";
		boolean noselect = false;

		int attrCount;
		// An img without attributes adds nothing.
		if ((attrCount = tokenizer.attributeCount()) <= 0) {
			return;
		}
		String[] classes = null;
		String id = null;
		for (int i = 0; i < attrCount; i++) {
			String name = tokenizer.attributeName(i);
			if ("src".equals(name)) {
				if (baseHref != null && baseHref.length() > 0) {
					String base = baseUrl;
					// a relative base href is inserted before the last path segment
					if (!baseHref.startsWith("http://") && !baseHref.startsWith("https://")) {
						int lastSlash;
						if ((lastSlash = base.lastIndexOf('/')) > 0) {
							StringBuffer b;
							(b=new StringBuffer()).append(base.substring(0, lastSlash + 1)); b.append(baseHref); b.append(base.substring(lastSlash + 1, base.length())); base = b.toString();
						}
					} else {
						base = baseHref;
					}
					src = UrlUtil.resolveUrl(base, tokenizer.attributeValue(i));
				} else {
					src = UrlUtil.resolveUrl(baseUrl, tokenizer.attributeValue(i));
				}
			} else if ("width".equals(name)) {
				Util.parseIntSafe(tokenizer.attributeValue(i));
			} else if ("height".equals(name)) {
				Util.parseIntSafe(tokenizer.attributeValue(i));
			} else if ("alt".equals(name)) {
				alt = tokenizer.attributeValue(i);
			} else if ("noselect".equals(name)) {
				noselect = "true".equals(tokenizer.attributeValue(i));
			} else if ("id".equals(name)) {
				id = tokenizer.attributeValue(i);
			} else if ("uc-margin".equals(name)) {
			} else if ("class".equals(name)) {
				String value;
				if (Util.hasText(value = tokenizer.attributeValue(i))) {
					if (value.indexOf(' ') == -1) {
						classes = new String[] { value };
					} else {
						classes = Util.split(value, " ");
					}
				}
			}
		}

		if (src == null || src.length() == 0) {
			return;
		}

		canvas.addRawTag(id);
		// With load policy 0 images are not fetched, and a marker character plus the alt text is
		// written to the status text instead.
		if (ImageSettings.loadPolicy == 0) {
			Util.appendChar(Browser.statusText, '\u7f2c');
			Util.appendNewline(Browser.statusText);
			if (Util.hasText(alt)) {
				Util.appendString(Browser.statusText, alt);
			}
		}

		// An image inside an open link, or one marked noselect="true", is added plain. Any other
		// image is wrapped in its own link whose target is "img".
		if (noselect) {
			canvas.addImage(Util.toBytes(src), Util.toBytes(alt), null);
		} else if (pendingData != null) {
			canvas.addImage(Util.toBytes(src), Util.toBytes(alt), null);
		} else {
			canvas.beginLink("img", null);
			canvas.addImage(Util.toBytes(src), Util.toBytes(alt), null);
			canvas.endLink();
		}

		// The image is fetched only when the page is not a GET submission, the load policy allows
		// images, the URL is not an "ext:" URL and there is a loader.
		if (!canvas.isSubmitGet() && ImageSettings.loadPolicy != 0 && src != null && src.length() != 0
				&& !src.toLowerCase().startsWith("ext:") && loader != null) {
			loadResource(src, 1);
		}
		requestRepaint();
	}

	/**
	 * Releases the tokenizer, the buffers, the stacks and the CSS rules after parsing. Because the
	 * buffers and stacks become null, this parser cannot parse again; the attributes array is kept
	 * but emptied.
	 */
	public final void reset() {
		if (tokenizer != null) {
			tokenizer.close();
		}
		baseHref = null;
		host = null;
		textareaValue = null;
		textareaName = null;
		tokenizer = null;
		fieldSink = null;
		options = null;
		optionValue = null;
		optionText = null;
		refreshUrls = null;
		worker = null;
		baseUrl = null;
		if (tokenBuffer != null) {
			tokenBuffer.setLength(0);
		}
		tokenBuffer = null;
		if (linkText != null) {
			linkText.setLength(0);
		}
		linkText = null;
		if (cssRules != null) {
			cssRules.clear();
			cssRules = null;
		}
		if (idStack != null) {
			idStack.removeAllElements();
			idStack = null;
		}
		if (classStack != null) {
			classStack.removeAllElements();
			classStack = null;
		}
		if (tagStack != null) {
			tagStack.removeAllElements();
			tagStack = null;
		}
		if (attributes != null) {
			clearAttributes();
		}
		pendingData = null;
	}

	private void handleLink() {
		String href = null;
		String type = null;
		String rel = null;

		int attrCount = tokenizer.attributeCount();
		for (int i = 0; i < attrCount; i++) {
			String name = tokenizer.attributeName(i);
			if ("href".equals(name)) {
				href = UrlUtil.resolveUrl(baseUrl, tokenizer.attributeValue(i));
			} else if ("rel".equals(name)) {
				rel = tokenizer.attributeValue(i);
			} else if ("type".equals(name)) {
				type = tokenizer.attributeValue(i);
			}
		}

		// Both rel="stylesheet" and type="text/css" are required, compared without case, so a
		// stylesheet link without a type is ignored.
		if (rel != null && "stylesheet".equals(rel.toLowerCase())
				&& type != null && "text/css".equals(type.toLowerCase())) {
			// wait until the external style sheet has been loaded
			if (Util.hasText(href)) {
				try {
					// The parser thread blocks until the loader signals completion, so the rules
					// of the sheet apply to the elements that follow it; a load that is not queued
					// does not wait. The lock is taken before queuing, so a fast load cannot
					// notify before the wait.
					synchronized (this) {
						if (loadResource(href, 2)) {
							wait();
						}
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Reads the input's attributes, resolves its CSS, adds the control that matches the type to
	 * the current form, and then restores the font, color and decoration so the input's CSS does
	 * not leak into later content.
	 */
	private void handleInput() {
		String name = "";
		String value = null;
		String type = "text";
		String id = "";
		int size = -1;
		boolean disabled = false;
		boolean checked = false;
		int width = 0;
		int height = 0;
		String alt = "";
		String src = "";
		boolean camera = false;
		String[] classes = null;

		int attrCount = tokenizer.attributeCount();
		for (int i = 0; i < attrCount; i++) {
			String attrName = tokenizer.attributeName(i);
			if ("name".equals(attrName)) {
				name = tokenizer.attributeValue(i);
			} else if ("value".equals(attrName)) {
				value = tokenizer.attributeValue(i);
			} else if ("type".equals(attrName)) {
				// A missing type stays "text". Only the size attribute name is matched without
				// case, and a checked attribute counts whatever its value.
				type = tokenizer.attributeValue(i).toLowerCase();
			} else if ("size".equals(attrName.toLowerCase())) {
				size = Util.parseIntSafe(tokenizer.attributeValue(i));
			} else if ("maxlength".equals(attrName)) {
				Util.parseIntSafe(tokenizer.attributeValue(i));
			} else if ("disabled".equals(attrName)) {
				if (tokenizer.attributeValue(i).equals("true")) {
					disabled = true;
				}
			} else if ("checked".equals(attrName)) {
				checked = true;
			} else if ("id".equals(attrName)) {
				id = tokenizer.attributeValue(i);
			} else if ("src".equals(attrName)) {
				src = tokenizer.attributeValue(i);
			} else if ("width".equals(attrName)) {
				width = Util.parseIntSafe(tokenizer.attributeValue(i));
			} else if ("height".equals(attrName)) {
				height = Util.parseIntSafe(tokenizer.attributeValue(i));
			} else if ("alt".equals(attrName)) {
				alt = tokenizer.attributeValue(i);
			} else if ("extend".equals(attrName)) {
				String extend;
				if (Util.hasText(extend = tokenizer.attributeValue(i))) {
					camera = extend.equals("cameraModel");
				}
			} else if ("class".equals(attrName)) {
				String value2;
				if (Util.hasText(value2 = tokenizer.attributeValue(i))) {
					if (value2.indexOf(' ') == -1) {
						classes = new String[] { value2 };
					} else {
						classes = Util.split(value2, " ");
					}
				}
			}
		}

		byte[] nameBytes = Util.toBytes(name);
		byte[] idBytes = id == null ? nameBytes : Util.toBytes(id);
		byte[] valueBytes = Util.toBytes(value);
		int savedFontSize = fontSize;
		int savedFontWeight = fontWeight;
		int savedTextColor = textColor;
		int savedDecoration = decoration;
		openElement("input", classes, null, id);
		applyInlineStyle();
		canvas.addTagPair(1, Util.styleOf(fontWeight, fontSize));
		// Password inputs differ from text inputs only in flags 3. Checkboxes and radios are added
		// at a fixed 18 by 18.
		if ("text".equals(type) || "password".equals(type)) {
			int flags = 0;
			if ("password".equals(type)) {
				flags = 3;
			}
			byte style = Util.styleOf(fontWeight, fontSize);
			canvas.addTextInput(formId, name, id, value, style, 1, 0, size, 1, flags, disabled);
		} else if ("checkbox".equals(type) || "radio".equals(type)) {
			if ("checkbox".equals(type)) {
				canvas.addCheckbox(formId, nameBytes, idBytes, valueBytes, 18, 18, checked, disabled, false, false);
			} else {
				canvas.addRadio(formId, nameBytes, idBytes, valueBytes, 18, 18, checked, disabled, false, false);
			}
		} else if ("reset".equals(type) || "submit".equals(type)
				|| "button".equals(type)) {
			// A reset input gets button type 2, and submit and plain button inputs get 1. A
			// disabled button is marked with flag value 2.
			byte[] flags = { (byte) (disabled ? 2 : 0) };
			int buttonType = 1;
			if ("reset".equals(type)) {
				buttonType = 2;
			}
			int cssWidth = 0;
			int cssHeight = 0;
			int pixelWidth = 0;
			int pixelHeight = 0;

			// background color
			int bgColor;
			if (attributes[1] != null && (bgColor = readColorAttribute(1)) != -1) {
				canvas.addTagPair(3, bgColor);
			}
			// text color
			if (textColor != -1) {
				canvas.addTagPair(2, textColor);
			}
			// CSS width
			int w;
			if (attributes[32] != null && (w = readCountAttribute(32)) > 0) {
				cssWidth = w;
			}
			// CSS height
			int h;
			if (attributes[33] != null && (h = readCountAttribute(33)) > 0) {
				cssHeight = h;
			}

			// measure the label
			byte style = Util.styleOf(this.fontWeight, this.fontSize);
			if (Util.isEmpty(value)) {
				if (buttonType == 1) {
					pixelWidth = Util.measureText(style, WebClient.buttonLabels[0]);
				} else if (buttonType == 2) {
					pixelWidth = Util.measureText(style, WebClient.buttonLabels[1]);
				}
			} else {
				pixelWidth = Util.measureText(style, value);
			}
			pixelHeight = Util.fontHeight(style);
			// use the CSS size when the label fits, otherwise pad the label size
			if (cssWidth >= pixelWidth && cssHeight >= pixelHeight) {
				applyCommonStyle();
				pixelWidth = cssWidth;
				pixelHeight = cssHeight;
			} else {
				pixelWidth += 10;
				pixelHeight += 6;
			}
			// Only a missing value gets the default label. An empty value keeps its empty text,
			// although its width was measured from the default label.
			if (value == null) {
				if (buttonType == 1) {
					value = WebClient.buttonLabels[0];
				} else if (buttonType == 2) {
					value = WebClient.buttonLabels[1];
				}
			}
			canvas.addButton(formId, pixelWidth, pixelHeight, name, id, value, buttonType, disabled);
		} else if ("file".equals(type)) {
			int captureMode = 0;
			// Capture mode is 0 when the browser cannot capture. Otherwise it is 1 for
			// extend="cameraModel" and 2 for any other input.
			if (Browser.supportsCapture()) {
				captureMode = camera ? 1 : 2;
			}
			byte c = Util.styleOf(fontWeight, fontSize);
			canvas.addFileInput(formId, name, id, value, c, captureMode, disabled);
		} else if ("hidden".equals(type)) {
			canvas.addHiddenField(nameBytes, idBytes, valueBytes, formId);
		} else if ("image".equals(type)) {
			String absUrl = UrlUtil.resolveUrl(baseUrl, src);
			canvas.addImageInput(formId, nameBytes, idBytes, Util.toBytes(absUrl), Util.toBytes(alt), width, height, disabled);
			if (absUrl != null && absUrl.length() != 0) {
				loadResource(absUrl, 1);
			}
		}
		fontSize = savedFontSize;
		fontWeight = savedFontWeight;
		textColor = savedTextColor;
		decoration = savedDecoration;
	}

	/**
	 * Writes names and values as a multipart body to out, using a fixed boundary. It returns an
	 * empty array; the body exists only in out. values must be at least as long as names, and
	 * loader must be non-null, since both loops stop once it is no longer running.
	 */
	public static final byte[] writeFormData(String[] names,
			String[] values, String charset, OutputStream out,
			BrowserPage page, ResourceLoader loader) {
		try {
			StringBuffer buf;
			int fileIndex = 0;
			int maxFiles = 0;
			int i;
			// count the file fields first
			for (i = 0; i < names.length && loader.isRunning(); i++) {
				String name = names[i];
				String value = values[i];
				if (!Util.isEmpty(name) && value != null && (value.startsWith("/") && !value.endsWith("/") || value.startsWith("photo://UC_Photo_"))) {
					++maxFiles;
				}
			}
			for (i = 0; i < names.length && loader.isRunning(); i++) {
				String name = names[i];
				String value = values[i];
				if (Util.isEmpty(name)) {
					continue;
				}
				if (value == null) {
					value = "";
				}
				// Fields with an empty name, and the clientAction field, are left out of the body.
				// A null value is sent as an empty string.
				if ("clientAction".equals(name)) {
					continue;
				}

				if (value.startsWith("/") && !value.endsWith("/") || value.startsWith("photo://UC_Photo_")) {
					int index = fileIndex++;
					if (Util.isEmpty(value)) {
						continue;
					}
					boolean isPhoto = value.startsWith("photo://UC_Photo_");
					buf = new StringBuffer();
					buf.append("--").append("----------izQ290kHh6g3Yn2IeyJCoc").append("\r\n");
					buf.append("Content-Disposition: form-data; name=\"").append(name).append("\";");
					String fileName = isPhoto ? value.substring(8) : value.substring(
							value.lastIndexOf('/') + 1, value.length());
					buf.append(" filename=\"").append(fileName).append("\"")
							.append("\r\n");
					if (!value.toLowerCase().endsWith(".jpg")
							&& !value.toLowerCase().endsWith(".jpeg")) {
						if (value.toLowerCase().endsWith(".png")) {
							buf.append("Content-Type: image/png").append("\r\n");
						} else if (value.toLowerCase().endsWith(".gif")) {
							buf.append("Content-Type: image/gif").append("\r\n");
						} else if (value.toLowerCase().endsWith(".bmp")) {
							buf.append("Content-Type: image/bmp").append("\r\n");
						} else {
							buf.append("Content-Type: application/octet-stream")
									.append("\r\n");
						}
					} else {
						buf.append("Content-Type: image/jpeg").append("\r\n");
					}
					buf.append("\r\n");
					out.write(Util
							.encodeField(buf.toString(), charset));
					FileBrowser.copyData(value, out, loader,
							page, index, maxFiles, isPhoto);
					out.write("\r\n".getBytes());
					continue;
				}

				// The header and value of an ordinary field are encoded with the form charset and
				// written to out in a single write.
				ByteArrayOutputStream temp = new ByteArrayOutputStream();
				buf = new StringBuffer();
				buf.append("--").append("----------izQ290kHh6g3Yn2IeyJCoc").append("\r\n");
				buf.append("Content-Disposition: form-data; name=\"").append(name).append("\"");
				buf.append("\r\n\r\n");
				temp.write(Util.encodeField(buf.toString(), charset));
				temp.write(Util.encodeField(value, charset));
				temp.write("\r\n".getBytes());
				out.write(temp.toByteArray());
			}
			// The closing boundary is written even when the loader stopped mid-way. An IOException
			// ends writing silently.
			out.write("--".getBytes());
			out.write("----------izQ290kHh6g3Yn2IeyJCoc".getBytes());
			out.write("--\r\n".getBytes());
		}

		catch (IOException ex) {
		}
		return new byte[0];
	}

	private void startUnorderedList() {
		inList = true;
		orderedList = false;
		canvas.newLine();
	}

	/**
	 * Each ordered list restarts numbering at 1.
	 */
	private void startOrderedList() {
		inList = true;
		orderedList = true;
		listCounter = 1;
		canvas.newLine();
	}

	private void startListItem() {
		pendingListItem = true;
	}

	private void startBody() {
		startBlock("body");
	}

	/**
	 * Opens a styled block (body, p, div, headings, center). It resolves the block's CSS into tag
	 * pairs, parses the content inside a new canvas block, pops that block, and restores the
	 * inherited state and selector stacks.
	 */
	private void startBlock(String tag) {
		String style = null;
		String id = null;
		String[] classes = null;
		boolean alignCenter = false;

		int attrCount = tokenizer.attributeCount();
		for (int i = 0; i < attrCount; i++) {
			String name = tokenizer.attributeName(i);
			String val = tokenizer.attributeValue(i);
			if ("style".equals(name)) {
				style = val;
			} else if ("class".equals(name)) {
				if (Util.hasText(val)) {
					if (val.indexOf(' ') == -1) {
						classes = new String[] { val };
					} else {
						classes = Util.split(val, " ");
					}
				}
			} else if ("id".equals(name)) {
				id = val;
			} else if ("align".equals(name)) {
				alignCenter = "center".equals(val);
			}
		}
		int savedAlignment = alignment;
		int savedVerticalAlign = verticalAlign;
		int savedTextColor = textColor;
		int savedFontSize = fontSize;
		int savedFontWeight = fontWeight;
		int savedLineSpacing = lineSpacing;
		int savedDecoration = decoration;
		// Centering comes from align="center" or from the center tag; headings get fixed sizes:
		// h1–h2 large, h3–h4 medium, h5–h6 small, all bold.
		if (alignCenter || "center".equals(tag)) {
			alignment = 2;
		}
		if ("h1".equals(tag) || "h2".equals(tag)) {
			fontSize = Font.SIZE_LARGE;
			fontWeight = Font.STYLE_BOLD;
		} else if ("h3".equals(tag) || "h4".equals(tag)) {
			fontSize = Font.SIZE_MEDIUM;
			fontWeight = Font.STYLE_BOLD;
		} else if ("h5".equals(tag) || "h6".equals(tag)) {
			fontSize = Font.SIZE_SMALL;
			fontWeight = Font.STYLE_BOLD;
		}
		openElement(tag, classes, style, id);
		// The block is pushed before its content is parsed, so descendant selectors see it, and it
		// is popped only after the content.
		pushStacks(tag, id, classes);

		int ucBorderStyle = 0;

		// A recognised border style in slot 35 emits a fixed set of padding, margin, border and
		// color pairs in addition to the style pair.
		if (attributes[35] != null && (ucBorderStyle = CssParser.toUcBorderStyle(attributes[35])) != -1) {
			canvas.addTagPair(26, ucBorderStyle);
			canvas.addTagPair(9, BrowserPage.packArgb(6, 4, 8, 4));
			canvas.addTagPair(10, BrowserPage.packArgb(11, 5, 5, 5));
			canvas.addTagPair(11, BrowserPage.packArgb(1, 1, 1, 1));
			canvas.addTagPair(13, BrowserPage.packColor(0, 0, 0, 0));
		}

		// attributes 18-21
		if (hasAttributes(18, 19, 20, 21)) {
			int topVal = readIntAttribute(18);
			int leftVal = readIntAttribute(19);
			int bottomVal = readIntAttribute(20);
			int rightVal = readIntAttribute(21);
			if (hasPositiveValues(topVal, leftVal, bottomVal, rightVal)) {
				canvas.addTagPair(9, BrowserPage.packArgb(topVal, leftVal,
						bottomVal, rightVal));
			}
		}
		// attributes 22-25
		if (hasAttributes(22, 23, 24, 25)) {
			int topVal = readSizeAttribute(22);
			int leftVal = readSizeAttribute(23);
			int bottomVal = readSizeAttribute(24);
			int rightVal = readSizeAttribute(25);
			if (hasPositiveValues(topVal, leftVal, bottomVal, rightVal)) {
				canvas.addTagPair(10, BrowserPage.packArgb(topVal, leftVal, bottomVal, rightVal));
			}
		}
		// attributes 6-9
		if (hasAttributes(6, 7, 8, 9)) {
			int topVal = readCountAttribute(6);
			int leftVal = readCountAttribute(7);
			int bottomVal = readCountAttribute(8);
			int rightVal = readCountAttribute(9);
			if (hasPositiveValues(topVal, leftVal, bottomVal, rightVal)) {
				canvas.addTagPair(11,
						BrowserPage.packArgb(topVal, leftVal, bottomVal, rightVal));
			}
		}
		// attributes 10-13
		if (hasAttributes(10, 11, 12, 13)) {
			int topVal = readBorderStyleAttribute(10);
			int leftVal = readBorderStyleAttribute(11);
			int bottomVal = readBorderStyleAttribute(12);
			int rightVal = readBorderStyleAttribute(13);
			if (hasPositiveValues(topVal, leftVal, bottomVal, rightVal)) {
				canvas.addTagPair(13, BrowserPage.packColor(topVal, leftVal,
						bottomVal, rightVal));
			}
		}

		int borderTopColor;
		if (attributes[14] != null && (borderTopColor = readColorAttribute(14)) != -1) {
			canvas.addTagPair(16, borderTopColor);
		}
		int borderLeftColor;
		if (attributes[15] != null && (borderLeftColor = readColorAttribute(15)) != -1) {
			canvas.addTagPair(17, borderLeftColor);
		}
		int borderBottomColor;
		if (attributes[16] != null && (borderBottomColor = readColorAttribute(16)) != -1) {
			canvas.addTagPair(18, borderBottomColor);
		}
		int borderRightColor;
		if (attributes[17] != null && (borderRightColor = readColorAttribute(17)) != -1) {
			canvas.addTagPair(19, borderRightColor);
		}
		applyCommonStyle();
		int cssWidth;
		// Width is emitted for any non-zero length, while height, read with toPixels, must be
		// positive.
		if (attributes[32] != null) {
			if ((cssWidth = CssParser.toLength(attributes[32])) != 0) {
				canvas.addTagPair(14, cssWidth);
			}
		}
		int cssHeight;
		if (attributes[33] != null && (cssHeight = readCountAttribute(33)) > 0) {
			canvas.addTagPair(15, cssHeight);
		}

		// Alignment and line spacing inherited from an enclosing block are emitted again for this
		// block even without CSS of its own, while vertical align is emitted only when this
		// block's CSS sets it.
		if (attributes[30] != null || alignment != -1) {
			int cssTextAlign;
			if ((cssTextAlign = CssParser.toTextAlign(attributes[30])) != -1) {
				alignment = cssTextAlign;
			}
			if (alignment != -1) {
				canvas.addTagPair(8, alignment);
			}
		}

		if (attributes[29] != null) {
			int cssVerticalAlign;
			if ((cssVerticalAlign = CssParser.toVerticalAlign(attributes[29])) != -1) {
				verticalAlign = cssVerticalAlign;
				canvas.addTagPair(7, verticalAlign);
			}
		}

		if (attributes[34] != null || lineSpacing > 0) {
			int cssLineHeight;
			if ((cssLineHeight = readCountAttribute(34)) > 0) {
				lineSpacing = cssLineHeight;
			}
			if (lineSpacing > 0) {
				canvas.addTagPair(25, lineSpacing);
			}
		}

		int cssColor;
		if (attributes[31] != null && (cssColor = readColorAttribute(31)) != -1) {
			textColor = cssColor;
		}

		applyInlineStyle();

		int cssDecoration;
		if (attributes[28] != null && (cssDecoration = readTextDecoration()) != -1) {
			decoration = cssDecoration;
		}
		// All pairs are added before beginBlock. advance then parses the content with the block's
		// text state, and popNode closes the block before the saved values come back.
		canvas.beginBlock();
		advance();
		canvas.popNode();
		textColor = savedTextColor;
		fontSize = savedFontSize;
		fontWeight = savedFontWeight;
		alignment = savedAlignment;
		lineSpacing = savedLineSpacing;
		verticalAlign = savedVerticalAlign;
		decoration = savedDecoration;
		popStacks();
	}

	/**
	 * Emits the background pairs from the current slots. A background image is registered with the
	 * page's navigator, referenced by the returned number, and queued for loading.
	 */
	private void applyCommonStyle() {
		// background color
		int bgColor;
		if (attributes[1] != null && (bgColor = readColorAttribute(1)) != -1) {
			canvas.addTagPair(3, bgColor);
		}
		// background image
		String src;
		if (attributes[0] != null && Util.hasText(src = readBackgroundImage())) {
			String absUrl = UrlUtil.resolveUrl(baseUrl, src);
			int ref = canvas.navigator.registerImage(Util.toBytes(absUrl), null);
			canvas.addTagPair(4, ref);
			loadResource(absUrl, 1);
		}
		// background repeat
		int value2;
		if (attributes[2] != null && (value2 = CssParser.toBackgroundRepeat(attributes[2])) != -1) {
			canvas.addTagPair(5, value2);
		}
		// background position
		int value3;
		if (attributes[4] != null && (value3 = CssParser.toBackgroundPosition(attributes[4])) != -1) {
			canvas.addTagPair(6, value3);
		}
		int value4;
		if (attributes[5] != null && (value4 = CssParser.toBackgroundPosition(attributes[5])) != -1) {
			canvas.addTagPair(27, value4);
		}
	}

	/**
	 * Applies each matched rule table in vector order; a null or empty vector changes nothing.
	 */
	private void applyRules(Vector rules) {
		if (rules != null && rules.size() > 0) {
			int ruleCount = rules.size();
			for (int i = 0; i < ruleCount; i++) {
				applyHashtable((Hashtable) rules.elementAt(i));
			}
		}
	}

	/**
	 * Opens an inline element such as a, font, b, span or del. It sets the tag's built-in style,
	 * applies the color and size attributes and the element's CSS, parses the content, and for
	 * links records numeric link text before restoring the saved state.
	 */
	private void startInlineTag(String tag) {
		String id = null;
		String style = null;
		String[] classes = null;
		int color = -1;
		int size = -1;

		boolean isA = "a".equals(tag);
		int attrCount = tokenizer.attributeCount();
		for (int i = 0; i < attrCount; i++) {
			String name = tokenizer.attributeName(i);
			String val = tokenizer.attributeValue(i);
			if ("style".equals(name)) {
				style = val;
			} else if ("class".equals(name)) {
				if (Util.hasText(val)) {
					if (val.indexOf(' ') == -1) {
						classes = new String[] { val };
					} else {
						classes = Util.split(val, " ");
					}
				}
			} else if ("id".equals(name)) {
				id = val;
			} else if ("color".equals(name)) {
				int color2;
				if ((color2 = CssParser.parseColor(val)) != -1) {
					color = color2;
				}
			} else if ("size".equals(name)) {
				int size2 = Util.parseIntSafe(val);
				// HTML font sizes map to three levels: 1–3 to small, 4–5 to medium, 6–7 to large;
				// other values pass through, and -1 means none.
				if (size2 > 0 && size2 <= 3) {
					size2 = Font.SIZE_SMALL;
				} else if (size2 >= 4 && size2 <= 5) {
					size2 = Font.SIZE_MEDIUM;
				} else if (size2 >= 6 && size2 <= 7) {
					size2 = Font.SIZE_LARGE;
				}
				if (size2 != -1) {
					size = size2;
				}
			}
		}

		int savedAlignment = alignment;
		int savedTextColor = textColor;
		int savedFontSize = fontSize;
		int savedFontWeight = fontWeight;
		int savedDecoration = decoration;
		int savedBackgroundColor = backgroundColor;
		// Built-in styles are set first, then the color and size attributes replace them. An a
		// element drops the inherited text color, so only its own CSS can color it.
		if ("del".equals(tag)) {
			decoration = 3;
		} else if ("big".equals(tag)) {
			fontSize = Font.SIZE_LARGE;
		} else if ("small".equals(tag)) {
			fontSize = Font.SIZE_SMALL;
		} else if ("b".equals(tag) || "strong".equals(tag)) {
			fontWeight = Font.STYLE_BOLD;
		}
		if (color != -1) {
			textColor = color;
		}
		if (size != -1) {
			fontSize = size;
		}
		if (isA) {
			textColor = -1;
		}
		openElement(tag, classes, style, id);
		String href = null;
		// A CSS background image on an inline element is added as an image before the content. It
		// is queued under the same conditions as in handleImg.
		if (attributes[0] != null && Util.hasText(href = readBackgroundImage())) {
			String absUrl = UrlUtil.resolveUrl(baseUrl, href);
			canvas.addImage(Util.toBytes(absUrl), null, null);
			if (loader != null && ImageSettings.loadPolicy != 0 && !canvas.isSubmitGet()
					&& !absUrl.toLowerCase().startsWith("ext:")) {
				loadResource(absUrl, 1);
			}
		}
		applyInlineStyle();
		int bgColor;
		if (attributes[1] != null && (bgColor = readColorAttribute(1)) != -1) {
			backgroundColor = bgColor;
		}
		pushStacks(tag, id, classes);
		advance();
		if (isA) {
			// Example: links with text "5" and then "3" leave the second as refreshLink. Because
			// the comparison is <=, a later link with equal text also replaces an earlier one.
			// Non-numeric text only clears linkText.
			if (pendingData != null) {
				// remember the link whose numeric text is the lowest so far
				if (linkText.length() > 0) {
					String text = linkText.toString();
					if (Util.isNumeric(text)) {
						int delay = Util.parseIntSafe(text);
						if (delay <= lowestValue) {
							lowestValue = delay;
							if (loader != null) {
								loader.refreshLink = pendingData;
								loader.refreshNode = canvas.currentNode;
							}
						}
					}
					linkText.setLength(0);
				}
				pendingData = null;
			}
			pendingData = null;
			canvas.endLink();
		}
		alignment = savedAlignment;
		textColor = savedTextColor;
		fontSize = savedFontSize;
		fontWeight = savedFontWeight;
		decoration = savedDecoration;
		backgroundColor = savedBackgroundColor;
		popStacks();
	}

	/**
	 * Copies color, font size, weight and decoration from the slots filled by the last openElement
	 * into the current state. Only set slots whose values convert to something other than -1
	 * replace the current values.
	 */
	private void applyInlineStyle() {
		int flagVal;
		if (attributes[31] != null && (flagVal = readColorAttribute(31)) != -1) {
			textColor = flagVal;
		}

		int cssFontSize;
		if (attributes[26] != null && (cssFontSize = CssParser.toFontSize(attributes[26])) != -1) {
			fontSize = cssFontSize;
		}

		int cssFontWeight;
		if (attributes[27] != null && (cssFontWeight = CssParser.toFontWeight(attributes[27])) != -1) {
			fontWeight = cssFontWeight;
		}

		int cssDecoration;
		if (attributes[28] != null && (cssDecoration = readTextDecoration()) != -1) {
			decoration = cssDecoration;
		}
	}

	/**
	 * Adds rules to the shared cssRules table, creating it on first use. A sheet that throws while
	 * parsing is ignored.
	 */
	public final void parseStyleSheet(String css) {
		if (cssRules == null)
			cssRules = new Hashtable(60);
		CssParser parser = new CssParser();
		parser.setResultTable(cssRules);
		try {
			parser.parseStyleSheet(css);
		} catch (Exception ex) {
		}
		return;
	}

	private void popStacks() {
		if (!tagStack.empty()) {
			tagStack.pop();
		}
		if (!classStack.empty()) {
			classStack.pop();
		}
		if (!idStack.empty()) {
			idStack.pop();
		}
	}

	/**
	 * Pushes the element's tag, "#id" and ".class" selectors for descendant matching.
	 */
	private void pushStacks(String tag, String id, String[] classes) {
		// Example: tag "div", id "main" and classes {"a","b"} push {"div"}, {"#main"} and {".a",
		// ".b"}. A missing tag, id or class list pushes null, so the three stacks stay the same
		// depth.
		StringBuffer buffer = new StringBuffer();
		if (Util.isEmpty(tag)) {
			tagStack.push(null);
		} else {
			buffer.append(tag);
			String[] entry = { buffer.toString() };
			buffer.setLength(0);
			tagStack.push(entry);
		}
		if (Util.isEmpty(id)) {
			idStack.push(null);
		} else {
			buffer.append('#');
			buffer.append(id);
			String[] entry = { buffer.toString() };
			buffer.setLength(0);
			idStack.push(entry);
		}
		if (classes == null) {
			classStack.push(null);
		} else {
			String[] entry = new String[classes.length];
			for (int i = 0; i < classes.length; i++) {
				buffer.append('.');
				buffer.append(classes[i]);
				entry[i] = buffer.toString();
				buffer.setLength(0);
			}
			classStack.push(entry);
		}
		buffer.setLength(0);
	}

	private void handleEmbed() {
		String src = "";
		int attrCount = tokenizer.attributeCount();
		for (int i = 0; i < attrCount; i++) {
			String name = tokenizer.attributeName(i);
			if ("src".equals(name)) {
				src = UrlUtil.resolveUrl(baseUrl, tokenizer.attributeValue(i));
			}
		}

		// The embed source goes into its own block with pair (8, 2), the same pair and value
		// startBlock uses for centring.
		if (Util.hasText(src)) {
			canvas.addTagPair(8, 2);
			canvas.beginBlock();
			canvas.addData(Util.toBytes(src));
			canvas.popNode();
		}
	}

	private void handleAdMarker(String marker) {
		// marker format: UCAD[v=1;ad=...]
		if (marker.startsWith("UCAD[") && Util.hasText(Config.ucadServer)) {
			if (adCount++ < Config.ucadLimit) {
				if (marker.length() < 7) {
					return;
				}
				boolean valid = false;
				String payload = marker.substring(5, marker.length() - 1).trim();
				String version = null;
				String adId = null;
				// A parameter without '=' throws, which is caught, so valid stays false and
				// nothing is loaded. Only version "1" is accepted.
				try {
					String[] params = Util.split(payload, ";");
					for (int i = 0; i < params.length; i++) {
						int eq = params[i].indexOf('=');
						if ("v".equals(params[i].substring(0, eq).toLowerCase())) {
							version = params[i].substring(eq + 1, params[i].length());
						}
						if ("ad".equals(params[i].substring(0, eq).toLowerCase())) {
							adId = params[i].substring(eq + 1, params[i].length());
						}
					}
					if ("1".equals(version)) {
						valid = true;
					}
				} catch (Exception ex) {
				}
				if (valid) {
					StringBuffer b;
					String abs;
					(b=new StringBuffer()).append(version); b.append(";"); b.append(adId); abs = b.toString();
					try {
						synchronized (this) {
							if (loadResource(abs, 3)) {
								wait();
							}
						}
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	/**
	 * Queues a resource: 1 = image, 2 = style sheet, 3 = ad.
	 */
	private boolean loadResource(String url, int type) {
		// Returns whether the worker accepted the request; handleLink and handleAdMarker wait only
		// when it did. Images are refused outright when the load policy is 0.
		if (Util.isEmpty(url)) {
			return false;
		} else if (type == 1 && ImageSettings.loadPolicy == 0) {
			return false;
		}

		if (worker == null) {
			worker = new ResourceLoader(canvas);
			worker.start();
		}

		// Style sheet and ad loads need this parser registered as the worker's listener; it is set
		// only if no listener is set yet.
		if ((type == 2 | type == 3)
				&& worker.listener == null) {
			worker.listener = this;
		}

		String resUrl = url;
		switch (type) {
		case 1:
			// Image requests also hand the worker to the page loader as its imageLoader, so loader
			// must be non-null here.
			loader.imageLoader = worker;
			break;
		case 2:
			resUrl = "ext:css:" + url;
			break;
		case 3:
			resUrl = "ucad://" + url;
			break;
		}
		return worker.load(resUrl, type == 2
				|| type == 3);
	}

	private void startDel() {
		startInlineTag("del");
	}

	private void clearAttributes() {
		for (int i = 0; i < attributes.length; i++) {
			attributes[i] = null;
		}
		return;
	}

	private void openElement(String tag, String[] classes, String style,
			String id) {
		// Slots are filled in a fixed order: universal rules, tag rules, descendant matches for
		// the id, each class and the tag, then direct ".class", "tag.class", "#id" and "tag#id"
		// rules, and the inline style last.
		clearAttributes();
		collectRules("*");
		collectRules(tag);
		if (Util.hasText(id)) {
			Vector rules = CssParser.findValues(new StringBuffer().append("#").append(id).toString(), idStack, classStack, tagStack, cssRules);
			applyRules(rules);
		}
		if (classes != null && classes.length > 0) {
			for (int i = 0; i < classes.length; i++) {
				Vector rules = CssParser.findValues(new StringBuffer().append(".").append(classes[i]).toString(), idStack, classStack, tagStack, cssRules);
				applyRules(rules);
			}
		}
		Vector rules = CssParser.findValues(tag, idStack, classStack, tagStack, cssRules);
		// "class-tag-a" rule for a link nested two levels deep
		if (tag.equals("a") && tagStack.size() == 3
				&& classStack.elementAt(1) != null) {
			String c2 = ((String[]) classStack.elementAt(1))[0];
			String t3 = ((String[]) tagStack.elementAt(2))[0];
			String k2 = new StringBuffer().append(c2).append("-").append(t3).append("-").append(tag).toString();
			if (cssRules != null && cssRules.containsKey(k2)) {
				if (rules == null) {
					rules = new Vector();
				}
				rules.addElement(cssRules.get(k2));
			}
		}
		applyRules(rules);
		if (classes != null) {
			for (int i = 0; i < classes.length; i++) {
				collectRules(new StringBuffer().append(".").append(classes[i]).toString());
			}
		}
		if (classes != null) {
			for (int i = 0; i < classes.length; i++) {
				collectRules(new StringBuffer().append(tag).append(".").append(classes[i]).toString());
			}
		}
		if (id != null) {
			collectRules(new StringBuffer().append("#").append(id).toString());
		}
		if (id != null) {
			collectRules(new StringBuffer().append(tag).append("#").append(id).toString());
		}
		if (style != null) {
			CssParser parser = new CssParser();
			try {
				// A malformed inline style is ignored, and the slots set before it stay.
				applyHashtable(parser.parseInlineStyle(style));
			} catch (Exception ex) {
			}
		}
	}

	private void collectRules(String selector) {
		CssParser.applyProperty(selector, cssRules, attributes);
	}

	private void applyHashtable(Hashtable table) {
		CssParser.applyProperties(table, attributes);
	}

	private boolean hasAttributes(int a, int b, int c, int d) {
		if (attributes[a] != null || attributes[b] != null
				|| attributes[c] != null || attributes[d] != null) {
			return true;
		}
		return false;
	}

	private static boolean hasPositiveValues(int a, int b, int c, int d) {
		if (a <= 0 && b <= 0 && c <= 0 && d <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * readIntAttribute, readSizeAttribute and readCountAttribute all convert with toPixels and
	 * differ only in name.
	 */
	private int readIntAttribute(int index) {
		return CssParser.toPixels(attributes[index]);
	}

	private int readSizeAttribute(int index) {
		return CssParser.toPixels(attributes[index]);
	}

	private int readCountAttribute(int index) {
		return CssParser.toPixels(attributes[index]);
	}

	private int readBorderStyleAttribute(int index) {
		return CssParser.toBorderStyle(attributes[index]);
	}

	private int readColorAttribute(int index) {
		return CssParser.toColor(attributes[index]);
	}

	private String readBackgroundImage() {
		return CssParser.toUrl(attributes[0]);
	}

	private int readTextDecoration() {
		return CssParser.toTextDecoration(attributes[28]);
	}

}
